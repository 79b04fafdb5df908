/*
 * One page of topic rows with a total count and a more-pages flag.
 */
package ai.pellevio.threadpool.api

data class TopicCatalogApiPage(
    val topics: List<TopicRow>,
    val total: Int,
    val hasMore: Boolean,
)
