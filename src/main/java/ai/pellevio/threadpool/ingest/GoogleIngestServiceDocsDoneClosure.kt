/*
 * Captures only the auth client, so one closure can mark Docs ingestion done for whichever session
 * is passed in.
 */
package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.api.ThreadPoolAPIIngest
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient

internal class GoogleIngestServiceDocsDoneClosure(
    private val spaceAuth: SupabaseAuthClient,
) : suspend (AuthSession) -> Unit {
    /**
     * The call returns nothing, so its outcome is not reported back.
     */
    override suspend fun invoke(session: AuthSession) {
        ThreadPoolAPIIngest.docsDone(spaceAuth, session)
    }
}
