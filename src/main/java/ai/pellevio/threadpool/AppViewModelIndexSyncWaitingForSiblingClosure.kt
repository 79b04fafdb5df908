/*
 * Reports the view model's current waiting-for-sibling flag on each call.
 */
package ai.pellevio.threadpool

internal class AppViewModelIndexSyncWaitingForSiblingClosure(
    private val model: AppViewModel,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = model._waitingForSibling.value
}
