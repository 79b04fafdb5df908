/*
 * One cited quote, with its topic, speaker, time text and an optional URL.
 */
package ai.pellevio.threadpool.meeting

data class MeetingCitation(
    val topicId: String,
    val who: String,
    val whenText: String,
    val quote: String,
    val url: String? = null,
)
