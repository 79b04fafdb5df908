package ai.pellevio.threadpool.meeting

/**
 * Throttles automatic HUD fact-checks so the same text does not fire twice and checks stay spaced out.
 */
object MeetingHudThrottle {
    /** Minimum interval between automatic HUD fact-checks. */
    const val MIN_INTERVAL_MS = 45_000L

    fun shouldFire(
        kind: MeetingUtteranceKind,
        text: String,
        lastFiredAtMs: Long?,
        firedTexts: Set<String>,
        nowMs: Long = System.currentTimeMillis(),
    ): Boolean {
        // Only questions and claims are checked automatically.
        if (kind != MeetingUtteranceKind.question && kind != MeetingUtteranceKind.claim) {
            return false
        }
        // Texts in firedTexts must be trimmed and lowercased in the same way to count as
        // duplicates.
        val normalized = text.trim().lowercase()
        if (normalized.isEmpty()) {
            return false
        }
        if (normalized in firedTexts) {
            return false
        }
        // For example, a check fired at 10_000 blocks another at 50_000 because only 40_000 ms
        // have passed.
        if (lastFiredAtMs != null && nowMs - lastFiredAtMs < MIN_INTERVAL_MS) {
            return false
        }
        return true
    }
}
