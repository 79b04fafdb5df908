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

object GoogleIngestService {

    // Reuses the current Vertex session until it expires; a freshly minted one is treated as
    // expiring 90 seconds early, but is kept for at least a minute.
    private suspend fun mintVertex(
        current: VertexSession?,
        expires: Instant,
        auth: SupabaseAuthClient,
        session: AuthSession,
    ): Pair<VertexSession, Instant> {
        if (current != null && Instant.now().isBefore(expires)) return current to expires
        val v = ThreadPoolAPI.vertexSession(auth, session)
        return v to Instant.now().plusSeconds((v.expiresIn - 90).coerceAtLeast(60).toLong())
    }

    private suspend fun commitTopicsWithLocalAttach(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
        prepared: List<PreparedThread>,
        preparedTopics: MutableList<PreparedTopic>,
        spaceId: String,
        spacePublicKey: ByteArray,
        db: TopicIndexDatabase,
    ): TopicCommitResult {
        TopicAttachResolver.resolve(context, preparedTopics, spaceId, AppSettings.load(context).clusteringThreshold)
        val commit = ThreadPoolAPIIngest.topicCommit(
            auth = auth,
            session = session,
            threads = prepared,
            topics = preparedTopics,
            retrieve = AppSettings.load(context).clusteringThreshold,
            sdk = spacePublicKey,
        )
        // Rollups come back in the same order as the submitted topics.
        preparedTopics.zip(commit.rollups).forEach { (pt, rollup) ->
            TopicIndexWriter.upsert(
                db = db,
                topicId = rollup.id,
                title = pt.title,
                summary = pt.summary,
                embedding = pt.embedding,
                entityKeys = pt.entityKeys,
                summaryHash = null,
                spaceId = spaceId,
            )
        }
        return commit
    }

    // Rolls up committed topics: merges a topic into a matching gray neighbour,
    // re-summarises it and stores its vector in the local index.
    private suspend fun rollupCommittedTopics(
        hints: List<TopicRollupHint>,
        auth: SupabaseAuthClient,
        session: AuthSession,
        vertex: VertexSession,
        spaceId: String,
        sdk: ByteArray,
        db: TopicIndexDatabase,
        updateMessage: (String) -> Unit
    ) {
        val skip = mutableSetOf<String>()
        for (hint in hints) {
            if (hint.id in skip) continue
            var topicId = hint.id
            var priorTitle = hint.priorTitle
            var pieces = mutableListOf<String>()
            pieces.addAll(hint.memberSummaries)
            if (pieces.isEmpty() && hint.incomingSummary.isNotEmpty()) {
                pieces.add(hint.incomingSummary)
            }

            if (!hint.matched) {
                val gray = hint.grayNeighbor
                if (gray != null && gray.id != hint.id) {
                    try {
                        val graySum = gray.summary.ifEmpty { hint.priorSummary }
                        if (VertexClient.sameTopic(
                                hint.incomingTitle, hint.incomingSummary, gray.title, graySum, vertex)
                        ) {
                            val merged = ThreadPoolAPIIngest.topicMerge(
                                auth, session, gray.id, hint.id
                            )
                            skip.add(hint.id)
                            topicId = merged.keepId
                            priorTitle = merged.priorTitle
                            pieces = merged.memberSummaries.toMutableList()
                        }
                    } catch (_: Exception) {}
                }
            }

            val uniquePieces = pieces.distinct()
            val needsMerge = hint.matched || topicId != hint.id || uniquePieces.size > 1
            var title = hint.incomingTitle.ifEmpty { priorTitle.ifEmpty { "Topic" } }
            val fallbackSummary =
                uniquePieces.map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n\n")
            var summary = fallbackSummary.ifEmpty { title }
            if (needsMerge) {
                updateMessage("Rolling up ${hint.incomingTitle.ifEmpty { "topic" }}…")
                try {
                    val rolled = VertexClient.finalizeTopic(
                        priorTitle, hint.incomingTitle, uniquePieces, vertex)
                    title = rolled.title.ifEmpty { title }
                    summary = rolled.summary.ifEmpty { fallbackSummary }.ifEmpty { title }
                } catch (_: Exception) {}
            } else if (title.isEmpty()) {
                continue
            }

            val vectors = runCatching {
                VertexClient.embedMany(listOf(summary), vertex)
            }.getOrNull().orEmpty()

            try {
                ThreadPoolAPIIngest.topicRollup(
                    auth,
                    session,
                    topicId,
                    title,
                    summary,
                    vectors.firstOrNull()?.toList().orEmpty(),
                    sdk,
                )
            } catch (_: Exception) {
                continue
            }
            try {
                val vector = vectors.firstOrNull()?.toList().orEmpty()
                if (vector.size == 768) {
                    TopicIndexWriter.upsert(
                        db,
                        topicId,
                        title,
                        summary,
                        vector,
                        hint.merged.entityKeys,
                        null,
                        spaceId,
                    )
                }
            } catch (_: Exception) {
            }
        }
    }
}
