/*
 * Binds an auth client and a fixed session so a chat resync can be started later through a
 * parameterless suspend call.
 */
package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.api.ThreadPoolAPIIngest
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient

internal class GoogleIngestServiceChatResyncClosure(
    private val spaceAuth: SupabaseAuthClient,
    private val session: AuthSession,
) : suspend () -> ThreadPoolAPIIngest.ResyncResult {
    /**
     * The result type is non-null here, unlike the Docs resync closure.
     */
    override suspend fun invoke(): ThreadPoolAPIIngest.ResyncResult =
        ThreadPoolAPIIngest.chatResync(spaceAuth, session)
}
