/*
 * Hands the view model's current space ids to the index sync.
 */
package ai.pellevio.threadpool

internal class AppViewModelIndexSyncSpaceIdsClosure(
    private val model: AppViewModel,
) : suspend () -> List<String> {
    override suspend fun invoke(): List<String> {
        return model.spaceIds
    }
}
