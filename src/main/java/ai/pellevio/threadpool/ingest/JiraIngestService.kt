/*
 * Syncs a space's topics on the IO dispatcher and provides helpers that keep a short-lived Vertex
 * session, commit prepared threads and topics, and roll committed topics up into final titles,
 * summaries and embeddings. The commit step writes each topic into the local topic index under the
 * id the server returns. The rollup step upserts index rows for the same or merged ids with
 * finalized text and a fresh embedding. Rollup needs a live VertexSession, and mintVertex supplies
 * one. Most remote failures during rollup are caught per hint, so the remaining hints still run.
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
import ai.pellevio.threadpool.index.TopicIndexDatabase
import ai.pellevio.threadpool.index.TopicIndexWriter
import ai.pellevio.threadpool.settings.AppSettings

import android.content.Context

import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object JiraIngestService {
    /**
     * Runs the sync closure on Dispatchers.IO and returns the String that the closure produces.
     */
    suspend fun sync(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
        spaceId: String,
        resync: Boolean = false,
        updateMessage: (String) -> Unit
    ): String = withContext(
        Dispatchers.IO,
        JiraIngestServiceSyncClosure(context, spaceId, auth, updateMessage, resync, session)
    )

    /**
     * Returns the session unchanged while it is non-null and the current time is before its
     * recorded expiry. Otherwise it mints a new session.
     */
    internal suspend fun mintVertex(
        current: VertexSession?,
        expires: Instant,
        auth: SupabaseAuthClient,
        session: AuthSession
    ): Pair<VertexSession, Instant> {
        if (current != null && Instant.now().isBefore(expires)) {
            return current to expires
        }
        // The new expiry is now plus the larger of expiresIn minus 90 and 60. For expiresIn 3600
        // that is 3510 seconds, and for expiresIn 120 the floor gives 60 seconds.
        val minted = ThreadPoolAPI.vertexSession(auth, session)
        // Renew 90 seconds ahead of expiry, keeping at least one minute of validity.
        val newExpires = Instant.now().plusSeconds(
            maxOf(minted.expiresIn - 90, 60).toLong()
        )
        return minted to newExpires
    }

    /**
     * The topics list is mutable because it goes to the attach resolver before the commit. The
     * returned commit lets the caller act on its rollups.
     */
    internal suspend fun commitTopicsWithLocalAttach(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
        threads: List<PreparedThread>,
        topics: MutableList<PreparedTopic>,
        spaceId: String,
        sdk: ByteArray,
        db: TopicIndexDatabase
    ): TopicCommitResult {
        TopicAttachResolver.resolve(
            context = context,
            topics = topics,
            spaceId = spaceId,
            retrieve = AppSettings.load(context).clusteringThreshold
        )
        // AppSettings is loaded again here, so both calls read the clustering threshold fresh from
        // settings.
        val commit = ThreadPoolAPIIngest.topicCommit(
            auth = auth,
            session = session,
            threads = threads,
            topics = topics,
            retrieve = AppSettings.load(context).clusteringThreshold,
            sdk = sdk
        )
        // zip pairs topics with rollups by position and stops at the shorter list. Each topic is
        // indexed locally under the server's rollup id, and its summaryHash is left null.
        topics.zip(commit.rollups).forEach { (topic, rollupHint) ->
            TopicIndexWriter.upsert(
                db = db,
                topicId = rollupHint.id,
                title = topic.title,
                summary = topic.summary,
                embedding = topic.embedding,
                entityKeys = topic.entityKeys,
                summaryHash = null,
                spaceId = spaceId
            )
        }
        return commit
    }

    internal suspend fun rollupCommittedTopics(
        hints: List<TopicRollupHint>,
        auth: SupabaseAuthClient,
        session: AuthSession,
        vertex: VertexSession,
        spaceId: String,
        sdk: ByteArray,
        db: TopicIndexDatabase,
        updateMessage: (String) -> Unit
    ) {
        // This holds the ids already rolled up through a merge. Any later hint whose id is in the
        // set is skipped, so a merged topic is finalized only once.
        val mergedAway = mutableSetOf<String>()
        hints.forEach { r ->
            if (r.id in mergedAway) return@forEach
            var topicId = r.id
            var priorTitle = r.priorTitle
            var members = r.memberSummaries.toMutableList()
            // A hint with no stored member summaries falls back to its own incoming summary, so
            // finalization still has some text to work with.
            if (members.isEmpty() && r.incomingSummary.isNotEmpty()) {
                members = mutableListOf(r.incomingSummary)
            }
            if (!r.matched) {
                val gray = r.grayNeighbor
                // The gray-neighbour check runs only for unmatched hints whose neighbour is a
                // different topic. An empty neighbour summary is replaced by the hint's prior
                // summary.
                if (gray != null && gray.id != r.id) {
                    try {
                        val same = VertexClient.sameTopic(
                            incomingTitle = r.incomingTitle,
                            incomingSummary = r.incomingSummary,
                            otherTitle = gray.title,
                            otherSummary = gray.summary.ifEmpty { r.priorSummary },
                            session = vertex
                        )
                        if (same) {
                            // If Vertex or the merge call throws, the catch leaves topicId,
                            // priorTitle and members as they were, and the hint continues as an
                            // unmerged topic.
                            val merged = ThreadPoolAPIIngest.topicMerge(auth, session, gray.id, r.id)
                            mergedAway += r.id
                            mergedAway += merged.keepId // rolled up here with all members; a later hint of it is stale
                            topicId = merged.keepId
                            priorTitle = merged.priorTitle
                            members = merged.memberSummaries.toMutableList()
                        }
                    } catch (_: Exception) {
                    }
                }
            }
            val seen = mutableSetOf<String>()
            // Removes duplicates and keeps the first-seen order. For example, ["a","a","b"]
            // becomes ["a","b"].
            val distinctMembers = members.filter { seen.add(it) }.toMutableList()
            // Finalization is needed when the hint matched, was merged into another id, or has
            // more than one distinct member. An unmatched, unmerged hint with one member skips the
            // Vertex finalize call.
            val needsMerge = r.matched || topicId != r.id || distinctMembers.size > 1
            var title = r.incomingTitle.ifEmpty { priorTitle.ifEmpty { "Topic" } }
            // The fallback summary is the trimmed, non-empty members joined with blank lines. When
            // there are none, the title is used instead.
            val fallbackSummary = distinctMembers.map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n\n")
            var summary = fallbackSummary.ifEmpty { title }
            if (needsMerge) {
                updateMessage("Rolling up ${r.incomingTitle.ifEmpty { "topic" }}…")
                try {
                    val fin = VertexClient.finalizeTopic(
                        priorTitle = priorTitle,
                        incomingTitle = r.incomingTitle,
                        summaries = distinctMembers,
                        session = vertex
                    )
                    title = fin.title.ifEmpty { title }
                    // Empty fields from finalizeTopic keep the fallback values, and a thrown
                    // exception keeps them all.
                    summary = fin.summary.ifEmpty { fallbackSummary.ifEmpty { title } }
                } catch (_: Exception) {
                }
            } else {
                if (title.isEmpty()) return@forEach
            }
            // If embedding fails, the list is empty and emb is null. The rollup is then sent with
            // an empty embedding and no local upsert happens.
            val vecs = runCatching {
                VertexClient.embedMany(listOf(summary), vertex)
            }.getOrDefault(emptyList())
            val emb = vecs.firstOrNull()
            try {
                // The rollup and the local upsert share one try block, so a failed rollup also
                // skips the local index write.
                ThreadPoolAPIIngest.topicRollup(
                    auth, session, topicId, title, summary,
                    emb?.toList().orEmpty(), sdk
                )
                // Only full-size embeddings go into the local index.
                if (emb != null && emb.size == VertexClient.EMBED_DIM) {
                    TopicIndexWriter.upsert(
                        db = db,
                        topicId = topicId,
                        title = title,
                        summary = summary,
                        embedding = emb.toList(),
                        entityKeys = r.merged.entityKeys,
                        summaryHash = null,
                        spaceId = spaceId
                    )
                }
            } catch (_: Exception) {
            }
        }
    }
}
