/*
 * Decides whether a transcript line is kept. A line is rejected when its trimmed text is under
 * three characters, when it equals the placeholder exactly, or when it is a case-insensitive
 * prefix match with the last accepted text. The caller passes null as the last accepted text for
 * the first line.
 */
package ai.pellevio.threadpool.meeting

/**
 * STT hook contract for meeting live capture: filters transcript lines
 * (too short, placeholder, partial duplicates) before they are processed.
 */
object MeetingSttHook {
    const val MIN_TEXT_LENGTH = 3
    const val PLACEHOLDER_LINE = "Listening — on-device STT active."

    fun normalizeText(text: String): String = text.trim()

    fun isPartialDuplicate(text: String, lastAccepted: String): Boolean {
        val a = normalizeText(text).lowercase()
        val b = normalizeText(lastAccepted).lowercase()
        if (a.isEmpty() || b.isEmpty()) return false
        if (a == b) return true
        // A line that extends the last one is rejected as well: after 'ship', the line 'Ship it
        // now' has the prefix 'ship', which is four characters long.
        if (b.startsWith(a) && a.length >= MIN_TEXT_LENGTH) return true
        return a.startsWith(b) && b.length >= MIN_TEXT_LENGTH
    }

    fun shouldAccept(line: TranscriptLine, lastAcceptedText: String?): Boolean {
        val normalized = normalizeText(line.text)
        if (normalized.length < MIN_TEXT_LENGTH) return false
        if (normalized == PLACEHOLDER_LINE) return false
        if (lastAcceptedText != null && isPartialDuplicate(normalized, lastAcceptedText)) return false
        return true
    }
}
