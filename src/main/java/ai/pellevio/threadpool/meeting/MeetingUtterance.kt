/*
 * Labels a line as a question, a claim or other using only regular expressions. Runs of whitespace
 * are collapsed and the ends are trimmed first. Question tests run before claim tests, so text
 * that looks like a question is never a claim. A claim must be at least eight characters long,
 * must not open with small talk or procedural words, and must either match a claim pattern or pair
 * a subject opener with a ticket key.
 */
package ai.pellevio.threadpool.meeting

/**
 * Utterance classification for meeting live capture.
 *
 * Behavior pinned by `scripts/meeting-utterance-fixture.json`.
 */
object MeetingUtterance {
    /**
     * Anchored at the start with a word boundary, so 'island' does not match, but an imperative
     * such as 'Do the review' still counts as a question.
     */
    private val questionStart = Regex(
        "^(who|what|when|where|why|how|which|can|could|would|should|do|does|did|is|are|was|were|have|has|had|anyone|anybody)\\b",
        RegexOption.IGNORE_CASE,
    )
    private val questionPhrase = Regex(
        "\\b(did we|do we|can you|does anyone|anyone know|what did|who owns|when did|where is|how did|what's the status)\\b",
        RegexOption.IGNORE_CASE,
    )
    private val smallTalk = Regex(
        "^(hi|hello|hey|thanks|thank you|ok|okay|yeah|yep|nope|sure|right|cool|great|good morning|good afternoon)\\b",
        RegexOption.IGNORE_CASE,
    )
    private val procedural = Regex(
        "^(let's|lets|agenda|mute|unmute|screenshare|screen share|joining|joined|leaving)\\b",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Case-sensitive. It matches a capital letter, one to nine more capitals or digits, a hyphen
     * and digits, such as 'AB-12'.
     */
    private val ticket = Regex("\\b[A-Z][A-Z0-9]{1,9}-\\d+\\b")
    private val subjectTicket = Regex(
        "^(we|they|it|the|our|their)\\s+\\w+",
        RegexOption.IGNORE_CASE,
    )
    /**
     * One match makes a claim. The ticket pattern turns off ignore-case for the key, so 'AB-12 got
     * merged' matches it and 'ab-12 got merged' does not.
     */
    private val claimPatterns: List<Regex> = listOf(
        Regex(
            "\\b(we|they|he|she|it|i)\\s+(shipped|delivered|approved|signed|closed|completed|finished|decided|agreed|committed|launched|released|merged|deployed)\\b",
            RegexOption.IGNORE_CASE,
        ),
        Regex(
            "\\balready\\s+(approved|signed|shipped|done|closed|merged|deployed|released)\\b",
            RegexOption.IGNORE_CASE,
        ),
        Regex(
            "\\b(is|are|was|were)\\s+(closed|done|complete|approved|signed off|on track|ready|blocked|live|shipped)\\b",
            RegexOption.IGNORE_CASE,
        ),
        Regex(
            "\\b(has|have)\\s+been\\s+(approved|signed|shipped|closed|merged|deployed|released|done)\\b",
            RegexOption.IGNORE_CASE,
        ),
        Regex(
            "\\b(will|won't|wont)\\s+(ship|launch|release|deploy|merge|close)\\b",
            RegexOption.IGNORE_CASE,
        ),
        Regex("\\b(the ticket|ticket)\\s+is\\s+(closed|done|resolved)\\b", RegexOption.IGNORE_CASE),
        Regex(
            "\\b(?-i:[A-Z][A-Z0-9]{1,9})-\\d+\\b.*\\b(is|was|are|closed|done|merged|shipped)\\b",
            RegexOption.IGNORE_CASE,
        ),
        Regex("\\b(signed off|signed-off)\\b", RegexOption.IGNORE_CASE),
        Regex("\\bnever\\s+(was|were|got|received|approved)\\b", RegexOption.IGNORE_CASE),
    )

    fun classify(text: String): MeetingUtteranceKind {
        val t = normalize(text)
        if (t.isEmpty()) return MeetingUtteranceKind.other
        if (isQuestion(t)) return MeetingUtteranceKind.question
        if (isClaim(t)) return MeetingUtteranceKind.claim
        return MeetingUtteranceKind.other
    }

    private fun normalize(text: String): String =
        text.trim().split(Regex("\\s+")).joinToString(" ")

    private fun isQuestion(text: String): Boolean {
        if (text.endsWith("?")) return true
        if (questionStart.containsMatchIn(text)) return true
        if (questionPhrase.containsMatchIn(text)) return true
        return false
    }

    private fun isClaim(text: String): Boolean {
        if (text.length < 8) return false
        if (smallTalk.containsMatchIn(text)) return false
        if (procedural.containsMatchIn(text)) return false
        if (claimPatterns.any { it.containsMatchIn(text) }) return true
        // 'The fix for AB-12 landed' matches no verb pattern, but it opens with a subject and
        // holds a key, so it is a claim.
        return subjectTicket.containsMatchIn(text) && ticket.containsMatchIn(text)
    }
}
