package ai.pellevio.threadpool.api

/** Result of splitting a topic. */
data class TopicSplitResult(
    val sourceId: String,
    val newId: String,
    val priorTitle: String,
    val priorSummary: String,
)
