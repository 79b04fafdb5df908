package ai.pellevio.threadpool.meeting

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.provider.CalendarContract

public object MeetingCalendarReader {

    public class ReaderException(message: String) : Exception(message)

    @SuppressLint("Range")
    public fun upcomingEvent(context: Context): MeetingCalendarEvent {
        if (!MeetingAndroidPermissions.hasCalendarPermission(context)) {
            throw ReaderException("Calendar access denied — enable in Settings.")
        }

        val nowMs = System.currentTimeMillis()
        val rangeStartMs = nowMs - (15L * 60L * 1_000L)
        val rangeEndMs = nowMs + (2L * 60L * 60L * 1_000L)

        val projection = arrayOf(
            CalendarContract.Events._ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.EVENT_LOCATION,
        )
        val selection = "${CalendarContract.Events.DTSTART} >= ? AND ${CalendarContract.Events.DTSTART} <= ?"
        val selectionArgs = arrayOf(rangeStartMs.toString(), rangeEndMs.toString())

        val events = mutableListOf<MeetingCalendarEvent>()
        val cursor: Cursor? = context.contentResolver.query(
            CalendarContract.Events.CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            "${CalendarContract.Events.DTSTART} ASC",
        )
        cursor?.use { c ->
            val idIdx = c.getColumnIndex(CalendarContract.Events._ID)
            val titleIdx = c.getColumnIndex(CalendarContract.Events.TITLE)
            val startIdx = c.getColumnIndex(CalendarContract.Events.DTSTART)
            val notesIdx = c.getColumnIndex(CalendarContract.Events.DESCRIPTION)
            val locIdx = c.getColumnIndex(CalendarContract.Events.EVENT_LOCATION)

            while (c.moveToNext()) {
                val eventId = c.getLong(idIdx)
                val title = c.getString(titleIdx) ?: ""
                val startMs = c.getLong(startIdx)
                val notes = c.getString(notesIdx)
                val location = c.getString(locIdx)
                val attendees = loadAttendees(context, eventId)
                events += MeetingCalendarEvent(
                    title = title,
                    attendeeNames = attendees,
                    startDateMs = startMs,
                    notes = notes,
                    location = location,
                )
            }
        }

        return MeetingCalendarContext.pickNextEvent(events, nowMs)
            ?: throw ReaderException("No upcoming calendar events in the next 2 hours.")
    }

    @SuppressLint("Range")
    internal fun loadAttendees(context: Context, eventId: Long): List<String> {
        val attendeePrivatesProjection = arrayOf(
            CalendarContract.Attendees.ATTENDEE_NAME,
            CalendarContract.Attendees.ATTENDEE_EMAIL,
        )
        val attendeeCursor: Cursor? = context.contentResolver.query(
            CalendarContract.Attendees.CONTENT_URI,
            attendeePrivatesProjection,
            "${CalendarContract.Attendees.EVENT_ID} = ?",
            arrayOf(eventId.toString()),
            null,
        )
        val out = mutableListOf<String>()
        attendeeCursor?.use { ac ->
            val nameIdx = ac.getColumnIndex(CalendarContract.Attendees.ATTENDEE_NAME)
            val emailIdx = ac.getColumnIndex(CalendarContract.Attendees.ATTENDEE_EMAIL)
            while (ac.moveToNext()) {
                val name = ac.getString(nameIdx)?.trim().orEmpty()
                if (name.isNotEmpty()) {
                    out += name
                } else {
                    val email = ac.getString(emailIdx)?.trim().orEmpty()
                    if (email.isNotEmpty()) {
                        // No display name: fall back to the part of the e-mail before "@".
                        out += email.substringBefore("@")
                    }
                }
            }
        }
        return out
    }
}
