/*
 * One fixture case: the input text and the kind classify should return.
 */
package ai.pellevio.threadpool.meeting

data class MeetingUtteranceFixtureRow(
    val text: String,
    val kind: MeetingUtteranceKind,
)
