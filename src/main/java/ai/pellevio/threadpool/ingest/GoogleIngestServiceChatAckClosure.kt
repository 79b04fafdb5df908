/*
 * Captures the auth client and exposes chatAck as a suspend function value that takes the
 * remaining arguments.
 */
package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.api.ThreadPoolAPIIngest
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient

/** Ack a Chat pull round. */
internal class GoogleIngestServiceChatAckClosure(
    private val spaceAuth: SupabaseAuthClient,
) : suspend (AuthSession, String, String, Boolean) -> Unit {
    /**
     * All four arguments pass through unchanged and in order, and the session comes with each call
     * instead of being captured.
     */
    override suspend fun invoke(session: AuthSession, placeId: String, lastTs: String, backfillDone: Boolean) {
        ThreadPoolAPIIngest.chatAck(spaceAuth, session, placeId, lastTs, backfillDone)
    }
}
