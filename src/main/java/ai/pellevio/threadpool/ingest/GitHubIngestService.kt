/*
 * Runs a GitHub ingest for a space on the IO dispatcher and supplies the helpers that ingest uses.
 * `mintVertex` hands back a cached Vertex session until shortly before it expires.
 * `commitTopicsWithLocalAttach` resolves topics against the local index, commits them with their
 * threads to the server, and writes each committed topic into the local index under its server
 * rollup id. `rollupCommittedTopics` then goes through the returned rollup hints in order. For
 * each unmatched topic it may merge the topic into a gray neighbour that Vertex judges to be the
 * same topic, then writes a final title, summary and embedding both to the server and to the local
 * index.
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

/**
 * GitHub ingest into a space: commits prepared topics, merges gray-neighbour
 * duplicates and rolls the committed topics up.
 */
object GitHubIngestService {

    /** Runs the sync on the IO dispatcher. */
    suspend fun sync(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
        spaceId: String,
        resync: Boolean = false,
        updateMessage: (String) -> Unit,
    ): String {
        // All sync work runs inside the closure, which gets every argument; its string result is
        // returned unchanged.
        return withContext(
            Dispatchers.IO,
            GitHubIngestServiceSyncClosure(context, spaceId, auth, updateMessage, resync, session),
        )
    }

    /** Reuse a live Vertex session, or mint one when missing/expired. */
    internal suspend fun mintVertex(
        current: VertexSession?,
        expiry: Instant,
        auth: SupabaseAuthClient,
        session: AuthSession,
    ): Pair<VertexSession, Instant> {
        // A null session or an expiry time that has passed falls through to minting a new one.
        if (current != null && Instant.now().isBefore(expiry)) return current to expiry
        val fresh = ThreadPoolAPI.vertexSession(auth, session)
        // For example, expiresIn 3600 gives a stored expiry 3510 seconds ahead, while expiresIn
        // 120 gives 30, which is raised to the 60-second floor.
        val marginSeconds = maxOf(fresh.expiresIn - 90, 60).toLong() // renew ~90s early
        return fresh to Instant.now().plusSeconds(marginSeconds)
    }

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
        // Resolution runs before the commit, so the commit sees the topics list as the resolver
        // left it.
        TopicAttachResolver.resolve(context, topics, spaceId, AppSettings.load(context).clusteringThreshold)
        val threshold = AppSettings.load(context).clusteringThreshold
        val commit = ThreadPoolAPIIngest.topicCommit(auth, session, threads, topics, threshold, sdk = sdk)
        // Pairs are matched by position and stop at the shorter list, so rollup i must belong to
        // topic i. Unpaired entries are not indexed.
        topics.zip(commit.rollups).forEach { (topic, rollup) ->
            TopicIndexWriter.upsert(db, rollup.id, topic.title, topic.summary, topic.embedding, topic.entityKeys,
                null, spaceId)
        }
        return commit
    }

    internal suspend fun rollupCommittedTopics(
        rollups: List<TopicRollupHint>,
        auth: SupabaseAuthClient,
        session: AuthSession,
        vertex: VertexSession,
        spaceId: String,
        sdk: ByteArray,
        db: TopicIndexDatabase,
        onStatus: (String) -> Unit,
    ) {
        // Holds the ids already rolled up or merged away during this call; later hints for those
        // ids are skipped.
        val retiredTopicIds = mutableSetOf<String>()
        for (rollup in rollups) {
            if (rollup.id in retiredTopicIds) continue
            var effectiveTopicId = rollup.id
            var effectivePriorTitle = rollup.priorTitle
            var batchSummaries = rollup.memberSummaries.toMutableList()
            // When there are no member summaries, the incoming summary alone forms the batch.
            if (batchSummaries.isEmpty() && rollup.incomingSummary.isNotEmpty()) {
                batchSummaries = mutableListOf(rollup.incomingSummary)
            }
            if (!rollup.matched) {
                val neighbor = rollup.grayNeighbor
                // Only an unmatched topic whose gray neighbour is a different topic is checked for
                // a merge.
                if (neighbor != null && neighbor.id != rollup.id) {
                    // If the same-topic check or the merge throws, the topic keeps its own id and
                    // batch.
                    try {
                        val same = VertexClient.sameTopic(
                            rollup.incomingTitle,
                            rollup.incomingSummary,
                            neighbor.title,
                            neighbor.summary.ifEmpty { rollup.priorSummary },
                            vertex,
                        )
                        if (same) {
                            val merge = ThreadPoolAPIIngest.topicMerge(
                                auth, session, neighbor.id, rollup.id,
                            )
                            // After a merge, the rollup uses the kept id with all of the merge's
                            // member summaries, and both ids count as done.
                            retiredTopicIds.add(rollup.id)
                            retiredTopicIds.add(merge.keepId) // rolled up here with all members; a later hint of it is stale
                            effectiveTopicId = merge.keepId
                            effectivePriorTitle = merge.priorTitle
                            batchSummaries = merge.memberSummaries.toMutableList()
                        }
                    } catch (_: Exception) {}
                }
            }
            // Duplicates are removed, so ["a", "a"] becomes ["a"], which can make the stable check
            // below true.
            batchSummaries = batchSummaries.distinct().toMutableList()
            // An unmatched, unmerged topic with at most one distinct summary skips the Vertex
            // finalize step and keeps its incoming text.
            val stableMapUnchanged = !rollup.matched && effectiveTopicId == rollup.id && batchSummaries.size <= 1
            val incomingTitle = rollup.incomingTitle.ifEmpty { effectivePriorTitle.ifEmpty { "Topic" } }
            var finalTitle = incomingTitle
            // Summaries are trimmed, blanks are dropped, and the rest are joined with blank lines,
            // so [" x ", ""] becomes "x".
            val fallbackSummary = batchSummaries.map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n\n")
            var finalSummary = fallbackSummary.ifEmpty { finalTitle }

            if (!stableMapUnchanged) {
                onStatus("Rolling up ${rollup.incomingTitle.ifEmpty { "topic" }}…")
                try {
                    val out = VertexClient.finalizeTopic(
                        effectivePriorTitle, rollup.incomingTitle, batchSummaries, vertex,
                    )
                    // Empty or failed finalize output falls back to the incoming title and the
                    // joined summary.
                    finalTitle = out.title.ifEmpty { finalTitle }
                    finalSummary = out.summary.ifEmpty { fallbackSummary.ifEmpty { finalTitle } }
                } catch (_: Exception) {}
            } else if (incomingTitle.isEmpty()) {
                continue
            }

            // If embedding fails, the result is an empty list, and the rollup is still sent with
            // an empty vector.
            val vectors = runCatching {
                VertexClient.embedMany(listOf(finalSummary), vertex)
            }.getOrDefault(emptyList())
            try {
                ThreadPoolAPIIngest.topicRollup(
                    auth, session, effectiveTopicId, finalTitle, finalSummary,
                    vectors.firstOrNull()?.toList() ?: emptyList(),
                    sdk,
                )
            } catch (_: Exception) {
                // When the server rollup fails, the local index write is skipped for this topic.
                continue
            }
            try {
                val embed = vectors.firstOrNull()
                // Only a vector of exactly EMBED_DIM values is written locally, with entity keys
                // taken from the hint's merged topic.
                if (embed != null && embed.size == VertexClient.EMBED_DIM) {
                    val topic = rollup.merged
                    TopicIndexWriter.upsert(db, effectiveTopicId, finalTitle, finalSummary, embed.toList(),
                        topic.entityKeys, null, spaceId)
                }
            } catch (_: Exception) {}
        }
    }
}
