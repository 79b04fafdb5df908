/*
 * A statement of what someone said; kind may be null.
 */
package ai.pellevio.threadpool.topics

data class TopicStatement(
    val who: String,
    val what: String,
    val kind: String?,
    val whenText: String = "",
)
