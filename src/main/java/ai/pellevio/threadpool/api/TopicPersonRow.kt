/*
 * Holds one person entry whose involvement and relation fall back to a dash.
 */
package ai.pellevio.threadpool.api

data class TopicPersonRow(
    val name: String,
    val involvement: String = "—",
    val relation: String = "—",
    val lastAt: String = "",
)
