/*
 * Describes one source link of a topic: an optional URL, a place label, the place and a preview
 * text.
 */
package ai.pellevio.threadpool.api

data class TopicSourceLinkRow(
    val url: String? = null,
    val placeLabel: String = "",
    val place: String = "",
    val preview: String = "",
)
