/*
 * Implements the topic history environment for one space by routing each operation to the runner,
 * API, client or IMAP helpers. Each remote call first sets the space id on the shared auth client,
 * then gets a valid session from the stored one before calling out. IMAP fetches and searches skip
 * auth and share a mutable UID cache with the IMAP service. The minted vertex session and its
 * expiry live in caller-owned refs, so updates made here are visible to the caller.
 */
package ai.pellevio.threadpool.topics

import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.api.VertexSession
import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.imap.ImapConnectionSettings
import ai.pellevio.threadpool.imap.ImapHistoryService
import android.content.Context
import java.time.Instant
import kotlin.jvm.internal.Ref

/** Production [TopicHistoryService.Environment] delegating to runner, IMAP and API helpers. */
internal class TopicHistoryEnvironment(
    override val connectedPlatforms: Set<String>,
    override val imapAvailable: Boolean,
    private val auth: SupabaseAuthClient,
    private val spaceId: String,
    private val session: AuthSession,
    private val sdk: ByteArray,
    private val imapSettings: ImapConnectionSettings?,
    private val imapPassword: String?,
    private val imapUidCache: MutableMap<String, List<Int>>,
    private val context: Context,
    private val onLog: (String) -> Unit,
    private val vertex: Ref.ObjectRef<VertexSession?>,
    private val vertexExpires: Ref.ObjectRef<Instant>,
) : TopicHistoryService.Environment {
    /**
     * Returns the lease id from the claim call; search, fetch and releaseLease each take a lease
     * id as a parameter.
     */
    override suspend fun claimLease(): String {
        auth.setSpaceId(spaceId)
        val s = TopicHistoryRunner.validSession(auth, session)
        return ThreadPoolAPI.topicHistoryClaim(auth, s)
    }

    override suspend fun releaseLease(leaseId: String) {
        auth.setSpaceId(spaceId)
        val s = TopicHistoryRunner.validSession(auth, session)
        ThreadPoolAPI.topicHistoryRelease(auth, s, leaseId)
    }

    override suspend fun search(platform: String, query: String, leaseId: String) =
        run {
            auth.setSpaceId(spaceId)
            val s = TopicHistoryRunner.validSession(auth, session)
            TopicHistoryClient.search(platform, query, leaseId, auth, s, sdk)
        }

    /**
     * Platform "imap" is served from the local IMAP settings and ignores leaseId; a missing
     * setting or password throws AuthException.
     */
    override suspend fun fetch(platform: String, itemId: String, leaseId: String) =
        if (platform == "imap") {
            val s = imapSettings ?: throw AuthException("IMAP not configured")
            val pw = imapPassword ?: throw AuthException("IMAP not configured")
            ImapHistoryService.fetchItem(s, pw, itemId, imapUidCache)
        } else {
            auth.setSpaceId(spaceId)
            val s = TopicHistoryRunner.validSession(auth, session)
            TopicHistoryClient.fetch(platform, itemId, leaseId, auth, s, sdk)
        }

    /**
     * Unlike fetch, a missing IMAP setting or password yields an empty list instead of an error.
     */
    override suspend fun imapSearch(subject: String, from: String, to: String): List<TopicHistoryService.HistoryHit> {
        val s = imapSettings ?: return emptyList()
        val pw = imapPassword ?: return emptyList()
        return ImapHistoryService.search(s, pw, subject, from, to, imapUidCache)
    }

    /**
     * Hands the stored session and spaceId to the runner directly, without setting the space id or
     * validating the session here.
     */
    override suspend fun commitIngest(topic: TopicHistoryService.TopicCard, platform: String, item: TopicHistoryService.HistoryItem, vertex: VertexSession): Boolean =
        TopicHistoryRunner.commitHistoryIngest(context, topic, platform, item, vertex, auth, session, spaceId, sdk, onLog)

    /**
     * Passes the current session and expiry to the runner, then writes both back into the shared
     * refs so later calls see the refreshed values.
     */
    override suspend fun mintVertex(): VertexSession {
        val (v, exp) = TopicHistoryRunner.mintVertex(vertex.element, vertexExpires.element, auth, session, spaceId)
        vertex.element = v
        vertexExpires.element = exp
        return v
    }

    override fun log(line: String) = onLog(line)
}
