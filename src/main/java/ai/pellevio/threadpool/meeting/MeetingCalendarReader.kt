/*
 * Finds the calendar occurrence to treat as the upcoming meeting. upcomingEvent checks calendar
 * permission, then queries Instances for occurrences that begin between a grace period before now
 * and two hours after now. It then calls loadAttendees once per row to add attendee names. It
 * hands the collected list to MeetingCalendarContext.pickNextEvent to choose one. A missing
 * permission or an empty pick both surface as ReaderException rather than a null result.
 */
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
        /**
         * Starting the window before now keeps meetings that began within the grace period as
         * candidates.
         */
        val rangeStartMs = nowMs - MeetingCalendarContext.STARTED_GRACE_MS
        /**
         * Two hours is 2 × 60 × 60 × 1,000 = 7,200,000 ms.
         */
        val rangeEndMs = nowMs + (2L * 60L * 60L * 1_000L)

        // Instances holds every occurrence (a recurring event's row in Events has only its first start).
        val projection = arrayOf(
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.DESCRIPTION,
            CalendarContract.Instances.EVENT_LOCATION,
        )
        /**
         * The URI path already limits the query to the window, but that can match occurrences
         * merely overlapping it; this keeps only those whose BEGIN lies inside, both ends
         * inclusive.
         */
        val selection = "${CalendarContract.Instances.BEGIN} >= ? AND ${CalendarContract.Instances.BEGIN} <= ?"
        val selectionArgs = arrayOf(rangeStartMs.toString(), rangeEndMs.toString())

        val events = mutableListOf<MeetingCalendarEvent>()
        /**
         * A null cursor leaves events empty, so the method ends in the "No upcoming" exception.
         */
        val cursor: Cursor? = context.contentResolver.query(
            CalendarContract.Instances.CONTENT_URI.buildUpon()
                .appendPath(rangeStartMs.toString()).appendPath(rangeEndMs.toString()).build(),
            projection,
            selection,
            selectionArgs,
            "${CalendarContract.Instances.BEGIN} ASC",
        )
        /**
         * use closes the cursor even if a row read or the attendee lookup throws.
         */
        cursor?.use { c ->
            val idIdx = c.getColumnIndex(CalendarContract.Instances.EVENT_ID)
            val titleIdx = c.getColumnIndex(CalendarContract.Instances.TITLE)
            val startIdx = c.getColumnIndex(CalendarContract.Instances.BEGIN)
            val notesIdx = c.getColumnIndex(CalendarContract.Instances.DESCRIPTION)
            val locIdx = c.getColumnIndex(CalendarContract.Instances.EVENT_LOCATION)

            while (c.moveToNext()) {
                val eventId = c.getLong(idIdx)
                // A missing title becomes an empty string, while missing notes and location stay
                // null.
                val title = c.getString(titleIdx) ?: ""
                val startMs = c.getLong(startIdx)
                val notes = c.getString(notesIdx)
                val location = c.getString(locIdx)
                // Each occurrence costs one more provider query, and occurrences of one recurring
                // event share EVENT_ID, so they load the same attendees again.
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

        /**
         * Rows arrive sorted by BEGIN ascending, so the list passed on is in start order.
         */
        return MeetingCalendarContext.pickNextEvent(events, nowMs)
            ?: throw ReaderException("No upcoming calendar events in the next 2 hours.")
    }

    @SuppressLint("Range")
    internal fun loadAttendees(context: Context, eventId: Long): List<String> {
        val attendeeProjection = arrayOf(
            CalendarContract.Attendees.ATTENDEE_NAME,
            CalendarContract.Attendees.ATTENDEE_EMAIL,
        )
        val attendeeCursor: Cursor? = context.contentResolver.query(
            CalendarContract.Attendees.CONTENT_URI,
            attendeeProjection,
            "${CalendarContract.Attendees.EVENT_ID} = ?",
            arrayOf(eventId.toString()),
            null,
        )
        val out = mutableListOf<String>()
        attendeeCursor?.use { ac ->
            val nameIdx = ac.getColumnIndex(CalendarContract.Attendees.ATTENDEE_NAME)
            val emailIdx = ac.getColumnIndex(CalendarContract.Attendees.ATTENDEE_EMAIL)
            while (ac.moveToNext()) {
                // Whitespace-only names count as empty and fall through to the e-mail.
                val name = ac.getString(nameIdx)?.trim().orEmpty()
                if (name.isNotEmpty()) {
                    out += name
                } else {
                    // An e-mail with no "@" is kept whole, since substringBefore returns the full
                    // string when the delimiter is absent.
                    val email = ac.getString(emailIdx)?.trim().orEmpty()
                    if (email.isNotEmpty()) {
                        // No display name: fall back to the part of the e-mail before "@".
                        out += email.substringBefore("@")
                    }
                }
            }
        }
        // An empty list results when the cursor is null or no attendee has a usable name or
        // e-mail; provider order and duplicates are kept.
        return out
    }
}
