/*
 * Holds one calendar occurrence's details, with every field except the title optional and
 * attendees defaulting to empty.
 */
package ai.pellevio.threadpool.meeting

public data class MeetingCalendarEvent(
    val title: String,
    val attendeeNames: List<String> = emptyList(),
    val startDateMs: Long? = null,
    val notes: String? = null,
    val location: String? = null,
)
