/*
 * Runs BackgroundSyncWorker through WorkManager under two unique work names: a periodic job every
 * 15 minutes and a one-time job for silent-push wakes, both waiting for a connected network. Push
 * wakes pass their kind as input data, and the worker uses it to choose its path.
 */
package ai.pellevio.threadpool.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Enqueue WorkManager jobs that run [BackgroundSyncWorker] when the network is available. */
object BackgroundSyncScheduler {

    const val PERIODIC_INTERVAL_MINUTES = 15L
    const val UNIQUE_PERIODIC = "threadpool_background_sync"
    const val UNIQUE_PUSH_WAKE = "threadpool_push_wake"

    fun schedulePeriodic(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = PeriodicWorkRequestBuilder<BackgroundSyncWorker>(
            PERIODIC_INTERVAL_MINUTES, TimeUnit.MINUTES,
        ).setConstraints(constraints).build()
        // UPDATE keeps the existing periodic job and applies the new request to it, so calling
        // this on each start does not reset the period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE_PERIODIC,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    fun cancelPeriodic(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_PERIODIC)
    }

    fun enqueuePushWake(context: Context, kind: String?) {
        // Kinds that BackgroundSyncPolicy does not accept, including null, return here without
        // enqueuing anything.
        if (!BackgroundSyncPolicy.handlesPushKind(kind)) return
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val data = Data.Builder()
            .putString(BackgroundSyncWorker.KEY_KIND, kind.orEmpty())
            .build()
        val request = OneTimeWorkRequestBuilder<BackgroundSyncWorker>()
            .setConstraints(constraints)
            .setInputData(data)
            .build()
        // REPLACE cancels any pending or running push wake, so a burst of pushes collapses into a
        // single run.
        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_PUSH_WAKE,
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }
}
