/*
 * A page of index entries with a total, a more-pages flag and a nullable latest update time.
 */
package ai.pellevio.threadpool.api

data class TopicIndexSyncPage(
    val entries: List<TopicIndexSyncEntry>,
    val total: Int,
    val hasMore: Boolean,
    val latestUpdatedAt: String?,
)
