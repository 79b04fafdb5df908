/*
 * Refreshes index stats every intervalMs until the coroutine is cancelled. The first refresh waits
 * one full interval.
 */
package ai.pellevio.threadpool

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class AppViewModelStartFeedPollClosure(
    private val intervalMs: Long,
    private val model: AppViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            delay(intervalMs)
            model.refreshIndexStats()
        }
    }
}
