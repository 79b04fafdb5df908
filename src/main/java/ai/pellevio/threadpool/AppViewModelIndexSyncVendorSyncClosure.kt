/*
 * Connects the view model to the vendor sync step. It passes the ingest service the app context,
 * auth, current integrations and a snapshot of which vendors are syncing.
 */
package ai.pellevio.threadpool

import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.ingest.BackgroundVendorIngestService

import android.app.Application

// Runs the due vendor syncs for one space, skipping vendors that are already syncing.
internal class AppViewModelIndexSyncVendorSyncClosure(
    private val model: AppViewModel,
) : suspend (AuthSession, String) -> Unit {
    override suspend fun invoke(session: AuthSession, spaceId: String) {
        // Integrations and syncing flags are read once, when this call starts, so changes made
        // while the sync runs are not seen by it.
        BackgroundVendorIngestService.runDueSyncs(
            model.getApplication<Application>(),
            model.auth,
            session,
            spaceId,
            model._integrations.value,
            BackgroundVendorIngestService.SyncFlags(
                model._slackSyncing.value,
                model._githubSyncing.value,
                model._jiraSyncing.value,
                model._googleSyncing.value,
                model._imapSyncing.value,
            ),
        )
    }
}
