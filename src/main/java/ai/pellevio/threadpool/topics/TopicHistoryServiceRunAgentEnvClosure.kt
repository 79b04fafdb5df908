/*
 * Adapts a TopicHistoryService.Environment to the agent's Environment so the agent can run against
 * the service. Platform, lease, search, fetch and log calls pass straight through to env. The
 * belonging check goes to VertexClient instead, and commitIngest hands the same Vertex session on
 * to env. Both env and the session are fixed at construction and shared by every call.
 */
package ai.pellevio.threadpool.topics

import ai.pellevio.threadpool.api.VertexClient
import ai.pellevio.threadpool.api.VertexSession
import ai.pellevio.threadpool.auth.AuthException
import java.net.MalformedURLException
import java.net.ProtocolException
import java.security.NoSuchAlgorithmException

/**
 * Agent [TopicHistoryAgent.Environment] backed by the [TopicHistoryService]
 * environment; the belonging gate is answered through Vertex.
 */
class TopicHistoryServiceRunAgentEnvClosure internal constructor(
    private val env: TopicHistoryService.Environment,
    private val vertex: VertexSession,
) : TopicHistoryAgent.Environment {
    override fun getConnectedPlatforms(): Set<String> = env.connectedPlatforms
    override fun getImapAvailable(): Boolean = env.imapAvailable

    override suspend fun claimLease(): String = env.claimLease()

    override suspend fun releaseLease(leaseId: String) { env.releaseLease(leaseId) }

    @Throws(MalformedURLException::class, ProtocolException::class)
    override suspend fun search(platform: String, query: String, leaseId: String) =
        env.search(platform, query, leaseId)

    @Throws(AuthException::class, MalformedURLException::class, ProtocolException::class)
    override suspend fun fetch(platform: String, itemId: String, leaseId: String) =
        env.fetch(platform, itemId, leaseId)

    /**
     * Absent filters become empty strings because env.imapSearch takes non-null values; a subject
     * of "Q3 plan" with no from or to is sent as ("Q3 plan", "", "").
     */
    override suspend fun imapSearch(subject: String?, from: String?, to: String?) =
        env.imapSearch(subject.orEmpty(), from.orEmpty(), to.orEmpty())

    override suspend fun belongToTopic(
        topic: TopicHistoryService.TopicCard,
        item: TopicHistoryService.HistoryItem,
    ): Pair<Boolean, String> {
        // Message texts are joined with single spaces into one clip, so messages "hi" and "ok"
        // become "hi ok"; no length cap is applied here.
        val clip = item.messages.joinToString(" ") { it.text }
        val gate = VertexClient.belongToTopic(
            topic.title, topic.summary, item.title, clip, vertex,
        )
        return gate.belong to gate.reason
    }

    @Throws(NoSuchAlgorithmException::class)
    override suspend fun commitIngest(
        topic: TopicHistoryService.TopicCard,
        platform: String,
        item: TopicHistoryService.HistoryItem,
    ): Boolean = env.commitIngest(topic, platform, item, vertex)

    override fun log(line: String) { env.log(line) }
}
