/*
 * Sorts feed items into three lists by their attention value, keeping the input order within each
 * list.
 */
package ai.pellevio.threadpool.feed

data class FeedBuckets<T>(
    val needsMe: List<T>,
    val blockingMe: List<T>,
    val participated: List<T>,
)

fun <T : FeedTopic> bucketFeedItems(items: List<T>): FeedBuckets<T> {
    val needs = mutableListOf<T>()
    val blocking = mutableListOf<T>()
    val participated = mutableListOf<T>()
    for (item in items) {
        // Matching is exact and case-sensitive, so any other value, including empty, goes to
        // participated.
        when (item.attention) {
            "needs_me" -> needs.add(item)
            "blocking_me" -> blocking.add(item)
            else -> participated.add(item)
        }
    }
    return FeedBuckets(needs, blocking, participated)
}
