/*
 * Per-session HUD state holding the last fire time and the texts already fired; `initial` starts
 * empty.
 */
package ai.pellevio.threadpool.meeting

data class MeetingHudSessionState(
    val lastFiredAtMs: Long? = null,
    val firedTexts: List<String> = emptyList(),
) {
    companion object {
        val initial = MeetingHudSessionState()
    }
}
