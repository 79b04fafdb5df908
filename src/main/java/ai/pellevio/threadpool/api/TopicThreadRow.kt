/*
 * Holds one topic as a thread row: id, title, summary, platform, last activity, statements and
 * source links.
 */
package ai.pellevio.threadpool.api

data class TopicThreadRow(
    val id: String,
    val title: String,
    val summary: String,
    val platform: String,
    val lastActivity: String,
    val statements: List<TopicStatementRow> = emptyList(),
    val sourceLinks: List<TopicSourceLinkRow> = emptyList(),
)
