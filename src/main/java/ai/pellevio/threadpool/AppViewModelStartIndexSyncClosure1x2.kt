package ai.pellevio.threadpool

internal class AppViewModelStartIndexSyncClosure1x2(
    private val model: AppViewModel,
) : suspend () -> List<String> {
    override suspend fun invoke(): List<String> {
        return model.spaceIds
    }
}
