package ai.pellevio.threadpool.meeting

/** Picks the calendar event to prepare for and turns it into the meeting-context text. */
object MeetingCalendarContext {
    /** Meetings that started up to this long ago still count as the next one. */
    const val STARTED_GRACE_MS = 15L * 60L * 1_000L

    fun pickNextEvent(events: List<MeetingCalendarEvent>, nowMs: Long): MeetingCalendarEvent? =
        events
            .filter { it.startDateMs != null && it.startDateMs >= nowMs - STARTED_GRACE_MS }
            .minByOrNull { it.startDateMs ?: Long.MAX_VALUE }

    // "Title with A, B and C": MeetingSpeakerMap.parseAttendeeNames reads the names after "with".
    fun formatContext(event: MeetingCalendarEvent): String {
        val title = event.title.trim().ifEmpty { "Meeting" }
        val names = event.attendeeNames.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        return if (names.isEmpty()) title else "$title with ${names.joinToString(", ")}"
    }
}
