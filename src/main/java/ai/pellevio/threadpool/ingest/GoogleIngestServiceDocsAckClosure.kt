/*
 * Binds the auth client to ThreadPoolAPIIngest.docsAck, leaving session, place id, last timestamp
 * and backfill flag to each call.
 */
package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.api.ThreadPoolAPIIngest
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient

/** Ack a Docs pull round. */
internal class GoogleIngestServiceDocsAckClosure(
    private val spaceAuth: SupabaseAuthClient,
) : suspend (AuthSession, String, String, Boolean) -> Unit {
    /**
     * Arguments reach docsAck in the order received; the Gmail ack closure has the same function
     * type, so either fits wherever that type is expected.
     */
    override suspend fun invoke(session: AuthSession, placeId: String, lastTs: String, backfillDone: Boolean) {
        ThreadPoolAPIIngest.docsAck(spaceAuth, session, placeId, lastTs, backfillDone)
    }
}
