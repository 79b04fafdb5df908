package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.api.PreparedTopic
import ai.pellevio.threadpool.api.VertexClient
import ai.pellevio.threadpool.index.TopicIndexDatabase
import ai.pellevio.threadpool.index.TopicIndexNearest
import android.content.Context

/**
 * Topic-level attach resolution against the topic index of a space.
 *
 * Delegates to [ChooseCluster]. For each new topic it resolves its semantic neighborhood via
 * [TopicIndexNearest]:
 *  • decisive winner → [PreparedTopic.attachTopicId] with the decision's reason;
 *  • gray-zone top neighbor → [PreparedTopic.grayNeighborId] + [PreparedTopic.grayNeighborCosine];
 *  • otherwise the topic is left unchanged.
 */
object TopicAttachResolver {

    /**
     * Rewrites topics in place by index; a topic already attached or marked forceNewTopic keeps
     * its slot untouched.
     */
    fun resolve(
        context: Context,
        topics: MutableList<PreparedTopic>,
        spaceId: String,
        retrieve: Double = ChooseCluster.ATTACH_RETRIEVE
    ) {
        val store = TopicIndexDatabase(context)
        // Loaded once per call, so every topic is ranked against the same snapshot and topics in
        // this batch never match each other.
        val allEntries = store.fetchAllUnbounded(spaceId)

        for (i in topics.indices) {
            var topic = topics[i]
            if (topic.forceNewTopic || topic.attachTopicId != null) continue
            // A vector of another dimension would give no meaningful cosine, so such topics are
            // left unchanged.
            if (topic.embedding.size != VertexClient.EMBED_DIM) continue
            val queryVec = topic.embedding.toDoubleArray()

            val neighbors = TopicIndexNearest.nearest(allEntries, queryVec, 3).map { sc ->
                ChooseCluster.Neighbor(
                    id = sc.entry.topicId,
                    title = sc.entry.title,
                    summary = sc.entry.summary,
                    cosine = sc.cosine,
                    entityKeys = sc.entry.entityKeys
                )
            }
            val choice = ChooseCluster.choose(
                incoming = ChooseCluster.Incoming(topic.title, topic.summary, topic.entityKeys),
                neighbors = neighbors,
                retrieve = retrieve
            )
            // An attach takes precedence; the gray-neighbor fields are only set when no winner id
            // was chosen.
            if (choice.id != null) {
                topic = topic.copy(
                    attachTopicId = choice.id,
                    attachMatchReason = choice.reason
                )
            } else {
                // No auto-attach winner: remember the gray-zone neighbor, if there is one.
                val gray = choice.grayNeighbor
                if (gray != null) {
                    topic = topic.copy(
                        grayNeighborId = gray.id,
                        grayNeighborCosine = gray.cosine
                    )
                }
            }
            topics[i] = topic
        }
    }
}
