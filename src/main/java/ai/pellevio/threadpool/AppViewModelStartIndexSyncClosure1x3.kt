package ai.pellevio.threadpool

internal class AppViewModelStartIndexSyncClosure1x3(
    private val model: AppViewModel,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = model._waitingForSibling.value
}
