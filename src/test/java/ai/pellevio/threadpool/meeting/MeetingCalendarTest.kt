package ai.pellevio.threadpool.meeting

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract.Attendees
import android.provider.CalendarContract.AUTHORITY
import android.provider.CalendarContract.Events
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeetingCalendarTest {
    @Test
    fun theNextCalendarEventFillsTheMeetingContext() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        val now = System.currentTimeMillis()
        val calendar = Robolectric.setupContentProvider(CalendarRows::class.java, AUTHORITY)
        calendar.event(1, "Billing sync", now - 3 * 3_600_000L)
        calendar.event(2, "Release review", now + 1_800_000L, "Dana Lee" to "dana@example.com", "" to "sam@example.com")
        calendar.event(3, "Offsite", now + 3 * 3_600_000L)

        val context = MeetingCalendarContext.formatContext(MeetingCalendarReader.upcomingEvent(app))

        assertEquals("Release review with Dana Lee, sam", context)
    }
}

/** Calendar provider rows (Events, Attendees) in SQLite, answering the provider's queries. */
class CalendarRows : ContentProvider() {
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE events (_id INTEGER, title TEXT, dtstart INTEGER, description TEXT, eventLocation TEXT)")
        execSQL("CREATE TABLE attendees (event_id INTEGER, attendeeName TEXT, attendeeEmail TEXT)")
    }

    fun event(id: Long, title: String, start: Long, vararg attendees: Pair<String, String>) {
        db.insert("events", null, ContentValues().apply { put(Events._ID, id); put(Events.TITLE, title); put(Events.DTSTART, start) })
        for ((name, email) in attendees) {
            db.insert("attendees", null, ContentValues().apply {
                put(Attendees.EVENT_ID, id); put(Attendees.ATTENDEE_NAME, name); put(Attendees.ATTENDEE_EMAIL, email)
            })
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        db.query(uri.pathSegments[0], projection, selection, args, null, null, sort)

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
