/*
 * Binds the auth client and one session to ThreadPoolAPIIngest.gmailDiscover as a no-argument
 * suspending function.
 */
package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.api.ThreadPoolAPIIngest
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient

/** Discover the user's Gmail. */
internal class GoogleIngestServiceGmailDiscoverClosure(
    private val spaceAuth: SupabaseAuthClient,
    private val session: AuthSession,
) : suspend () -> ThreadPoolAPIIngest.GoogleDiscoverResult? {
    /**
     * Every invoke repeats the call with the same captured session, and a null result passes
     * through unchanged.
     */
    override suspend fun invoke(): ThreadPoolAPIIngest.GoogleDiscoverResult? = ThreadPoolAPIIngest.gmailDiscover(spaceAuth, session)
}
