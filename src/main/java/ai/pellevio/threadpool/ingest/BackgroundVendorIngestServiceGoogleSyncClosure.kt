/*
 * Holds everything a Google account sync needs for one space, so the sync can be passed around as
 * a suspend function and run later with just a progress callback.
 */
package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import android.content.Context

internal class BackgroundVendorIngestServiceGoogleSyncClosure(
    private val context: Context,
    private val client: SupabaseAuthClient,
    private val session: AuthSession,
    private val spaceId: String,
) : suspend ((String) -> Unit) -> String {
    /**
     * resync is always false here, and the service's string result is returned unchanged.
     */
    override suspend operator fun invoke(emit: (String) -> Unit): String =
        GoogleIngestService.syncGoogleAccount(
            context = context,
            auth = client,
            session = session,
            spaceId = spaceId,
            resync = false,
            updateMessage = emit,
        )
}
