/*
 * Runs one Jira ingest pass for a single space as a suspend function object, checking the device
 * setting and the space's E2EE SDK before any network call. Control then goes through an optional
 * server reset, discovery and place registration, and a per-issue loop that pulls the issue,
 * clusters it with Vertex into threads and topics, embeds the topic summaries, commits and rolls
 * up the result, and acks the issue's last timestamp. The loop carries a Vertex session with its
 * expiry, a refreshed auth session, and counters that choose the final summary text. jiraDone is
 * called before the try and again after the loop.
 */
package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.api.ThreadPoolAPIIngest
import ai.pellevio.threadpool.api.VertexClient
import ai.pellevio.threadpool.api.VertexSession
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.SpaceKeyStore
import ai.pellevio.threadpool.index.TopicIndexDatabase
import ai.pellevio.threadpool.integrations.OAuthCredentialStore
import ai.pellevio.threadpool.jira.JiraAPIClient
import ai.pellevio.threadpool.settings.DeviceCapabilities

import android.content.Context

import java.time.Instant

import kotlinx.coroutines.CoroutineScope

/**
 * Jira sync body: discover issues, Gemini cluster per issue, commit, ack.
 * Returns a status message; failures outside a single issue are returned as the error text.
 */
internal class JiraIngestServiceSyncClosure(
    private val context: Context,
    private val spaceId: String,
    private val auth: SupabaseAuthClient,
    private val updateMessage: (String) -> Unit,
    private val resync: Boolean,
    private val session: AuthSession,
) : suspend (CoroutineScope) -> String {

    override suspend fun invoke(scope: CoroutineScope): String {
        // Returns before any key or network access when background ingest is disabled in device
        // capabilities.
        if (!DeviceCapabilities.load(context).backgroundIngestEnabled) {
            return "Background sync is off — enable in Settings"
        }
        // Without the space SDK the stored credentials cannot be decrypted, so the sync stops with
        // a recovery hint.
        val sdk = SpaceKeyStore.sdk(context, spaceId)
            ?: return "E2EE SDK unavailable — unlock another device or use recovery"

        val spaceAuth = auth.copy(spaceId)

        updateMessage(if (resync) "Resetting Jira issues…" else "Finding issues you are on…")
        // This call sits before the try, so an exception here goes to the caller instead of
        // becoming the returned text.
        ThreadPoolAPIIngest.jiraDone(spaceAuth, session)

        try {
            if (resync) {
                // The reset runs before discovery, so discovery starts from the cleared state;
                // reset.threads is only used in the progress text.
                val reset = ThreadPoolAPIIngest.jiraResync(spaceAuth, session)
                updateMessage("Cleared ${reset.threads} Jira threads. Finding issues…")
            }

            val discovered = ThreadPoolAPIIngest.jiraDiscover(spaceAuth, session)
            // Only these two statuses end the sync; any other status continues.
            when (discovered.status) {
                "already_running" -> return "Sync already running on another device"
                "no_projects" -> return "Pick Jira projects in Settings before syncing"
            }

            val creds = OAuthCredentialStore.load(spaceAuth, session, "jira", sdk)
            val jiraCred = JiraAPIClient.credential(creds.accessToken, creds.metadata)
                ?: return "Jira credential missing — connect Jira first"

            // The local search result is registered under "jira-ingest", and the returned list
            // drives the loop and the issue counts in the messages.
            val disc = JiraAPIClient.searchRelatedIssues(jiraCred)
            val issues = ThreadPoolAPIIngest.registerIngestPlaces(spaceAuth, session, "jira-ingest", disc)

            // The session starts null with an expiry of Instant.EPOCH; mintVertex receives and
            // returns this pair, so one session is carried across issues.
            var vertexSession: VertexSession? = null
            var vertexExp = Instant.EPOCH
            var activeSession = session
            var committedTotal = 0
            // issuesWithMessages also counts failed pulls, and anyGeminiError is set by any
            // per-issue failure, not only Gemini ones.
            var issuesWithMessages = 0
            var anyGeminiError = false
            val db = TopicIndexDatabase(context)

            for ((i, issue) in issues.withIndex()) {
                val label = issue.name ?: issue.id
                // For example, the third of ten issues shows "Name (3/10)…".
                updateMessage("$label (${i + 1}/${issues.size})…")
                // A failed pull is reported for this issue, which stays unacked, and the sync moves on.
                val pulled = try {
                    val page = JiraAPIClient.pullIssue(jiraCred, issue.id, issue.oldest)
                    val active = ThreadPoolAPIIngest.activeTopicsForIngest(
                        spaceAuth, activeSession, "jira-ingest", issue.id, sdk,
                    )
                    page.copy(
                        activeTopics = active,
                    )
                } catch (e: Exception) {
                    updateMessage("$label: ${e.message ?: e.toString()}")
                    // Counting a failed pull here makes a run where every pull fails report Gemini
                    // errors rather than "nothing new".
                    issuesWithMessages++
                    anyGeminiError = true
                    continue
                }

                if (pulled.messages.isEmpty()) {
                    // An issue with no new messages is still acked; a pulled lastTs of "0" is
                    // replaced by the issue's stored lastTs, so the ack keeps the known position.
                    val noopLastTs = if (pulled.lastTs == "0") issue.lastTs else pulled.lastTs
                    ThreadPoolAPIIngest.jiraAck(spaceAuth, activeSession, issue.id, noopLastTs, true)
                    continue
                }

                issuesWithMessages++
                try {
                    val minted = JiraIngestService.mintVertex(vertexSession, vertexExp, spaceAuth, activeSession)
                    vertexSession = minted.first
                    vertexExp = minted.second

                    // Empty self login and name from the pull fall back to the Jira credential's
                    // accountId and name.
                    val selfLogin = pulled.selfLogin.ifEmpty { jiraCred.accountId }
                    val selfName = pulled.selfName.ifEmpty { jiraCred.name }
                    val clustered = VertexClient.clusterIssue(
                        pulled.placeId, pulled.title, pulled.url,
                        selfLogin, selfName,
                        pulled.messages, pulled.activeTopics, minted.first,
                    )
                    var clusteredThreads = clustered.threads
                    var clusteredTopics = clustered.topics.toMutableList()
                    if (clusteredTopics.isEmpty()) {
                        updateMessage("$label: Gemini returned no topics")
                        anyGeminiError = true
                        // The continue skips the commit and the ack, so this issue is left
                        // unacked.
                        continue
                    }
                    updateMessage("Embedding ${clusteredTopics.size} topic summaries…")
                    // A failed embedding call leaves the topics without embeddings.
                    val vectors = runCatching {
                        VertexClient.embedMany(
                            clusteredTopics.map { it.summary },
                            minted.first,
                        )
                    }.getOrDefault(emptyList())
                    // Embeddings are used only when there is one vector per topic; with 3 topics
                    // and 2 vectors, none is attached.
                    if (vectors.size == clusteredTopics.size) {
                        val nextThreads = clusteredThreads.toMutableList()
                        val embedded = clusteredTopics.mapIndexed { j, topic ->
                            val vec = vectors[j]
                            // Only 768-dimension vectors are attached.
                            if (vec.size != VertexClient.EMBED_DIM) return@mapIndexed topic
                            val embedding = vec.toList()
                            // The thread at the same index gets the same embedding as its topic;
                            // threads past the topic count stay unchanged, and topics past the
                            // thread count still get theirs.
                            if (j in nextThreads.indices) {
                                nextThreads[j] = nextThreads[j].copy(embedding = embedding)
                            }
                            topic.copy(embedding = embedding)
                        }
                        clusteredTopics = embedded.toMutableList()
                        clusteredThreads = nextThreads
                    }
                    // The session is refreshed just before the commit, and the refreshed one is
                    // used for the rollup, the ack and later issues.
                    activeSession = auth.validSession(activeSession)
                    val committed = JiraIngestService.commitTopicsWithLocalAttach(
                        context, spaceAuth, activeSession,
                        clusteredThreads, clusteredTopics,
                        spaceId, sdk, db,
                    )
                    JiraIngestService.rollupCommittedTopics(
                        committed.rollups, spaceAuth, activeSession, minted.first,
                        spaceId, sdk, db, updateMessage,
                    )
                    // This counts clustered topics, not the entries in committed.rollups.
                    committedTotal += clusteredTopics.size
                    // The pulled lastTs is acked only after the commit and rollup return without
                    // an exception.
                    ThreadPoolAPIIngest.jiraAck(spaceAuth, activeSession, issue.id, pulled.lastTs, true)
                    updateMessage("$label: wrote ${clusteredTopics.size} topics")
                } catch (e: Exception) {
                    updateMessage("$label: ${e.message ?: e.toString()}")
                    anyGeminiError = true
                }
            }

            ThreadPoolAPIIngest.jiraDone(spaceAuth, activeSession)

            // Case order matters: with 5 issues, 2 of them with new notes, and both failing in
            // Gemini, the second branch gives "Gemini errors on 2 issues".
            return when {
                committedTotal == 0 && issuesWithMessages == 0 ->
                    "Jira sync finished — ${issues.size} issues, nothing new"
                committedTotal == 0 && anyGeminiError ->
                    "Jira sync finished — Gemini errors on $issuesWithMessages issues"
                committedTotal == 0 ->
                    "Jira sync finished — Gemini wrote no topics ($issuesWithMessages issues with new notes)"
                else ->
                    "Jira sync finished — ${issues.size} issues, wrote $committedTotal topics"
            }
        } catch (e: Exception) {
            // Exceptions thrown by discovery, credential loading, registration or the final
            // jiraDone become the returned status text.
            return e.message ?: e.toString()
        }
    }
}
