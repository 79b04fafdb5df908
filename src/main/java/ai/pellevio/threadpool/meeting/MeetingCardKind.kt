package ai.pellevio.threadpool.meeting

/**
 * Meeting card kinds with their wire names and display labels.
 */
enum class MeetingCardKind(val wire: String, val displayLabel: String) {
    ANSWER("answer", "Answer"),
    FACT_CHECK("fact_check", "Fact check"),
    PREBRIEF("prebrief", "Pre-brief");

    companion object {
        /**
         * Exact, case-sensitive match on wire; unknown names give null instead of throwing.
         */
        fun fromWire(value: String): MeetingCardKind? = entries.firstOrNull { it.wire == value }
    }
}
