/*
 * Holds one attributed statement on a topic: the speaker, the text, an optional kind and a time
 * string.
 */
package ai.pellevio.threadpool.api

data class TopicStatementRow(
    val who: String,
    val what: String,
    val kind: String?,
    val whenText: String = "",
)
