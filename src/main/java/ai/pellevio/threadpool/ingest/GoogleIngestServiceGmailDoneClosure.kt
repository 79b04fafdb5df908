/*
 * Captures only the auth client, and each call marks Gmail ingestion done for the session given as
 * its argument.
 */
package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.api.ThreadPoolAPIIngest
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient

internal class GoogleIngestServiceGmailDoneClosure(
    private val spaceAuth: SupabaseAuthClient,
) : suspend (AuthSession) -> Unit {
    override suspend fun invoke(session: AuthSession) {
        ThreadPoolAPIIngest.gmailDone(spaceAuth, session)
    }
}
