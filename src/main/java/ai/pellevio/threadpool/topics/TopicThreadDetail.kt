/*
 * Details of one thread, with its list of source links empty by default.
 */
package ai.pellevio.threadpool.topics

data class TopicThreadDetail(
    val id: String,
    val title: String,
    val summary: String,
    val platform: String,
    val lastActivity: String,
    val sourceLinks: List<TopicSourceLink> = emptyList(),
)
