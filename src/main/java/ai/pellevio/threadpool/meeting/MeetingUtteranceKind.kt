/*
 * Result of MeetingUtterance.classify; fixture strings are matched to these lowercase names.
 */
package ai.pellevio.threadpool.meeting

enum class MeetingUtteranceKind {
    question,
    claim,
    other,
}
