/*
 * Holds a topic's id, title and summary as three non-null strings.
 */
package ai.pellevio.threadpool.api

data class AskTopicSummary(
    val id: String,
    val title: String,
    val summary: String,
)
