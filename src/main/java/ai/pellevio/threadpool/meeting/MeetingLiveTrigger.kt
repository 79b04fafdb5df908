/*
 * Holds a fired utterance with its kind, topic ids and string-keyed cosine scores.
 */
package ai.pellevio.threadpool.meeting

data class MeetingLiveTrigger(
    val text: String,
    val kind: MeetingUtteranceKind,
    val topicIds: List<String>,
    val cosines: Map<String, Double>
)
