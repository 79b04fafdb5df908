package ai.pellevio.threadpool.ingest

/** Parse Jira-style ticket keys (PROJ-123) from text, deduplicated in first-seen order. */
object JiraSlackTickets {
    /**
     * Prefix needs two or more characters, so "A-1" never matches.
     */
    private val ticketRe = Regex("""\b[A-Z][A-Z0-9]+-\d+\b""")

    fun keys(texts: List<String>): List<String> {
        val out = linkedSetOf<String>()
        for (text in texts) {
            ticketRe.findAll(text).forEach { out.add(it.value) }
        }
        return out.toList()
    }
}
