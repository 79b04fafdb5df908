/*
 * Describes one person on a topic; involvement and relation default to a dash.
 */
package ai.pellevio.threadpool.topics

data class TopicPersonDetail(
    val name: String,
    val involvement: String = "—",
    val relation: String = "—",
    val lastAt: String = "",
)
