package ai.pellevio.threadpool.ingest

/**
 * One topic's context hint for the prompt: prior and incoming title and summary, member summaries,
 * neighbouring topics and the merged maps.
 */
data class TopicRollupHint(
    val id: String,
    val matched: Boolean,
    val matchReason: String,
    val priorTitle: String,
    val priorSummary: String,
    val incomingTitle: String,
    val incomingSummary: String,
    val memberSummaries: List<String>,
    val neighbors: List<TopicNeighborHit>,
    /** The gray-zone neighbour topic, if any. */
    val grayNeighbor: TopicNeighborHit?,
    val merged: TopicMergedMaps,
)
