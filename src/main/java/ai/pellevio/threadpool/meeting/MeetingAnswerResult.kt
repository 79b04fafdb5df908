/*
 * Carries an answer text, related topic ids, citations and a none flag.
 */
package ai.pellevio.threadpool.meeting

data class MeetingAnswerResult(
    val none: Boolean,
    val answer: String,
    val topicIds: List<String>,
    val citations: List<MeetingCitation>,
)
