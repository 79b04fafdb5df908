/*
 * Lets a Slack sync be kept as a suspend function value bound to one space and session, then
 * invoked later with only a progress callback.
 */
package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import android.content.Context

/** Runs a non-initial [SlackIngestService.sync] for the given space. */
internal class BackgroundVendorIngestServiceSlackSyncClosure(
    private val context: Context,
    private val client: SupabaseAuthClient,
    private val session: AuthSession,
    private val spaceId: String,
) : suspend ((String) -> Unit) -> String {
    /**
     * emit is passed through as updateMessage, and the service's string result is returned as is.
     */
    override suspend operator fun invoke(emit: (String) -> Unit): String =
        SlackIngestService.sync(
            context = context, auth = client, session = session,
            spaceId = spaceId, resync = false, updateMessage = emit,
        )
}
