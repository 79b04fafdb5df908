/*
 * Runs an IMAP sync for one space on the IO dispatcher, then commits and rolls up the topics that
 * sync prepares, keeping the local topic index in step with the server. A cached Vertex session is
 * reused until a safety-trimmed expiry passes, then minted again. Commit resolves attach targets
 * locally before calling the API, then writes each returned topic id into the index. Rollup
 * rebuilds each topic's title and summary, re-embeds the result, pushes it to the server and
 * upserts full-size vectors locally.
 */
package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.api.PreparedThread
import ai.pellevio.threadpool.api.PreparedTopic
import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.api.ThreadPoolAPIIngest
import ai.pellevio.threadpool.api.VertexClient
import ai.pellevio.threadpool.api.VertexSession
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.imap.ImapConnectionSettings
import ai.pellevio.threadpool.index.TopicIndexDatabase
import ai.pellevio.threadpool.index.TopicIndexWriter
import ai.pellevio.threadpool.settings.AppSettings
import android.content.Context
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** imap sync plus topic commit/rollup against the local topic index. */
object ImapIngestService {

    suspend fun sync(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
        spaceId: String,
        settings: ImapConnectionSettings,
        password: String,
        placeUids: MutableMap<String, List<Int>>,
        resync: Boolean = false,
        updateMessage: (String) -> Unit,
    ): String {
        // All sync work runs inside the closure on Dispatchers.IO, and its string result is
        // returned as is; placeUids and updateMessage are handed over as given.
        return withContext(
            Dispatchers.IO,
            ImapIngestServiceSyncClosure(context, spaceId, auth, settings, resync, updateMessage, session, password, placeUids),
        )
    }

    // mint a vertex session, or return the cached one while it's still fresh.
    internal suspend fun mintVertex(
        current: VertexSession?,
        expires: Instant,
        auth: SupabaseAuthClient,
        session: AuthSession,
    ): Pair<VertexSession, Instant> {
        if (current != null && Instant.now().isBefore(expires)) return current to expires
        val minted = ThreadPoolAPI.vertexSession(auth, session)
        // Expiry is trimmed by 90 seconds, with a floor of 60: expiresIn 3600 gives 3510 seconds,
        // and 120 gives 60.
        val nextExpires = Instant.now().plusSeconds(
            (minted.expiresIn - 90).coerceAtLeast(60).toLong(),
        )
        return minted to nextExpires
    }

    // resolve attach targets against the local topic index, commit the topics,
    // then mirror each committed row id into the local index.
    internal suspend fun commitTopicsWithLocalAttach(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
        threads: List<PreparedThread>,
        topics: MutableList<PreparedTopic>,
        spaceId: String,
        sdk: ByteArray,
        db: TopicIndexDatabase,
    ): TopicCommitResult {
        // The resolver works on the mutable topics list in place, so the commit below sends
        // whatever it changed.
        TopicAttachResolver.resolve(context, topics, spaceId, AppSettings.load(context).clusteringThreshold)
        val clusteringThreshold = AppSettings.load(context).clusteringThreshold
        val committed = ThreadPoolAPIIngest.topicCommit(
            auth, session, threads, topics, clusteringThreshold, sdk = sdk,
        )
        // zip pairs topics and rollups by position and stops at the shorter list, so the pairing
        // holds only if rollups come back in topic order.
        for ((topic, hint) in topics.zip(committed.rollups)) {
            // The locally stored embedding is the prepared one; rollup later replaces it with the
            // final summary vector.
            TopicIndexWriter.upsert(
                db,
                topicId = hint.id,
                title = topic.title,
                summary = topic.summary,
                embedding = topic.embedding,
                entityKeys = topic.entityKeys,
                summaryHash = null,
                spaceId = spaceId,
            )
        }
        return committed
    }

    // recompute title/summary for touched topics from their current members
    // and replace the prepared embedding with the final summary vector.
    internal suspend fun rollupCommittedTopics(
        hints: List<TopicRollupHint>,
        auth: SupabaseAuthClient,
        session: AuthSession,
        vertex: VertexSession,
        spaceId: String,
        sdk: ByteArray,
        db: TopicIndexDatabase,
        updateMessage: (String) -> Unit,
    ) {
        val seen = mutableSetOf<String>()
        for (hint in hints) {
            if (hint.id in seen) continue
            val topicId = hint.id
            val priorTitle = hint.priorTitle
            var members = hint.memberSummaries.toMutableList()
            // A topic with no member summaries falls back to the incoming summary alone.
            if (members.isEmpty() && hint.incomingSummary.isNotEmpty()) {
                members = mutableListOf(hint.incomingSummary)
            }
            members = members.distinct().toMutableList()
            // Title precedence: incoming title, then prior title, then the literal "Topic".
            val incomingTitle = when {
                hint.incomingTitle.isNotEmpty() -> hint.incomingTitle
                priorTitle.isNotEmpty() -> priorTitle
                else -> "Topic"
            }
            // The fallback joins trimmed, non-blank members with blank lines; if nothing is left,
            // the title becomes the summary.
            val fallbackSummary = members.map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n\n")
            var title = incomingTitle
            var summary = fallbackSummary
            if (summary.isEmpty()) summary = title
            // Only matched topics or topics with two or more distinct members go to finalizeTopic;
            // a fresh single member keeps its own text as the summary.
            if (hint.matched || members.size > 1) {
                updateMessage("Rolling up ${hint.incomingTitle.ifEmpty { "topic" }}…")
                // If finalizeTopic fails, the fallback title and summary set above stay in place.
                runCatching {
                    val rolled = VertexClient.finalizeTopic(priorTitle, hint.incomingTitle, members, vertex)
                    if (rolled.title.isNotEmpty()) title = rolled.title
                    summary = rolled.summary.ifEmpty { fallbackSummary }
                    if (summary.isEmpty()) summary = title
                }
            }
            // A failed embedding call leaves an empty vector list, so the server rollup gets an
            // empty vector and the local upsert is skipped.
            val vectors = runCatching { VertexClient.embedMany(listOf(summary), vertex) }.getOrDefault(emptyList())
            val vector = vectors.firstOrNull()?.map { it } ?: emptyList()
            // A failing topicRollup skips the local upsert for this topic only; the loop moves on
            // to the next hint.
            runCatching {
                ThreadPoolAPIIngest.topicRollup(auth, session, topicId, title, summary, vector, sdk)
                // only full-size embeddings go into the local index
                if (vectors.firstOrNull() != null && vector.size == VertexClient.EMBED_DIM) {
                    TopicIndexWriter.upsert(
                        db,
                        topicId = topicId,
                        title = title,
                        summary = summary,
                        embedding = vectors.first().toList(),
                        entityKeys = hint.merged.entityKeys,
                        summaryHash = null,
                        spaceId = spaceId,
                    )
                }
            }
        }
    }
}
