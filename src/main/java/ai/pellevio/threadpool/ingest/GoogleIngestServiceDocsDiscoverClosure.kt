/*
 * Binds both the auth client and one session to ThreadPoolAPIIngest.docsDiscover, giving a
 * no-argument suspending function.
 */
package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.api.ThreadPoolAPIIngest
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient

/** Discover this user's Google Docs. */
internal class GoogleIngestServiceDocsDiscoverClosure(
    private val spaceAuth: SupabaseAuthClient,
    private val session: AuthSession,
) : suspend () -> ThreadPoolAPIIngest.GoogleDiscoverResult? {
    /**
     * The session is captured at construction, so a different session needs a new instance; a null
     * result passes through unchanged.
     */
    override suspend fun invoke(): ThreadPoolAPIIngest.GoogleDiscoverResult? = ThreadPoolAPIIngest.docsDiscover(spaceAuth, session)
}
