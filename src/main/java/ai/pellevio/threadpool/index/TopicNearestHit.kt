package ai.pellevio.threadpool.index

/** A topic index entry paired with its cosine similarity. */
data class TopicNearestHit(
    val entry: TopicIndexEntry,
    val cosine: Double,
)
