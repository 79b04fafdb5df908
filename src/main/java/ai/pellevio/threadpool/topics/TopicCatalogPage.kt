package ai.pellevio.threadpool.topics

/** One page of topic catalog results. */
data class TopicCatalogPage(
    val topics: List<TopicCatalogItem>,
    val total: Int,
    val hasMore: Boolean,
)
