/*
 * Reads the push kind from the input data to choose silent-push handling or a scheduled sync, then
 * maps the outcome to a WorkManager result.
 */
package ai.pellevio.threadpool.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** WorkManager entry point — delegates to [BackgroundSyncRunner]. */
class BackgroundSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Periodic requests carry no input data, so they take the scheduled path.
        val kind = inputData.getString(KEY_KIND)?.takeIf { it.isNotEmpty() }
        val outcome = if (kind != null) {
            BackgroundSyncRunner.handleSilentPush(applicationContext, kind)
        } else {
            BackgroundSyncRunner.runScheduledSync(applicationContext)
        }
        return when (outcome) {
            // Only Failed asks WorkManager to retry.
            BackgroundSyncRunner.Outcome.Failed -> Result.retry()
            else -> Result.success()
        }
    }

    companion object {
        const val KEY_KIND = "push_kind"
    }
}
