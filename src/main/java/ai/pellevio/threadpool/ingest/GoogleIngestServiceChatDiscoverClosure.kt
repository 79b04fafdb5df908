/*
 * Binds an auth client and a fixed session so chat discovery can run later as a parameterless
 * suspend call.
 */
package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.api.ThreadPoolAPIIngest
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient

internal class GoogleIngestServiceChatDiscoverClosure(
    private val spaceAuth: SupabaseAuthClient,
    private val session: AuthSession,
) : suspend () -> ThreadPoolAPIIngest.GoogleDiscoverResult {
    /**
     * Each invocation sends a new chatDiscover request, and the result is not stored here.
     */
    override suspend fun invoke(): ThreadPoolAPIIngest.GoogleDiscoverResult =
        ThreadPoolAPIIngest.chatDiscover(spaceAuth, session)
}
