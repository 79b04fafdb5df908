/*
 * Holds one decrypted feed entry, tagged with the space it came from.
 */
package ai.pellevio.threadpool.feed

data class FeedTopic(
    val id: String,
    val spaceId: String,
    val title: String,
    val summary: String,
    val attention: String,
    val personName: String,
)
