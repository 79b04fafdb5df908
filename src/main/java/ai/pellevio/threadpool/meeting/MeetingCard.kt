/*
 * A card shown in meeting mode, with optional topic citations that default to an empty list.
 */
package ai.pellevio.threadpool.meeting

data class MeetingCard(
    val kind: MeetingCardKind,
    val title: String,
    val body: String,
    val citations: List<Citation> = emptyList(),
) {
    data class Citation(
        val topicId: String,
        val label: String,
    )
}
