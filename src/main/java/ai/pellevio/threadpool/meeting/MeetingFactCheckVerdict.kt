/*
 * Lists the three verdicts a meeting fact-check can return.
 */
package ai.pellevio.threadpool.meeting

enum class MeetingFactCheckVerdict {
    CONFIRMED,
    REFUTED,
    INSUFFICIENT,
}
