package ai.pellevio.threadpool.ingest

/**
 * 单个话题在 prompt 里的上下文 hint：先前/新进的标题与摘要、成员摘要、邻话题及合并后的映射。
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
    /** 可为空的 gray 邻话题。 */
    val grayNeighbor: TopicNeighborHit?,
    val merged: TopicMergedMaps,
)
