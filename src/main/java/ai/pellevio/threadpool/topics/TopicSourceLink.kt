/*
 * One source link; url may be null and the text fields default to empty.
 */
package ai.pellevio.threadpool.topics

data class TopicSourceLink(
    val url: String? = null,
    val placeLabel: String = "",
    val place: String = "",
    val preview: String = "",
)
