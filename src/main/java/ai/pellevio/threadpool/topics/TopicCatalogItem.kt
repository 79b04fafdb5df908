/*
 * One topic entry of a catalog page, with defaults for revival and last activity.
 */
package ai.pellevio.threadpool.topics

data class TopicCatalogItem(
    val id: String,
    val title: String,
    val summary: String,
    val attention: String,
    val following: Boolean,
    val reviveOnActivity: Boolean = true,
    val lastActivity: String = "",
)
