/*
 * Holds a meeting fact-check's verdict, rationale, related topic ids and citations.
 */
package ai.pellevio.threadpool.meeting

data class MeetingFactCheckResult(
    val verdict: MeetingFactCheckVerdict,
    val rationale: String,
    val topicIds: List<String>,
    val citations: List<MeetingCitation>,
)
