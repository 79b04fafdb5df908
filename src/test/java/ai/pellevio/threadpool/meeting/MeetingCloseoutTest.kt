/*
 * Runs the meeting close-out path against BackendStub and VertexStub. A user signs in and creates
 * a space, two captured utterances are closed out into a committed topic, and the tests check that
 * topic's decrypted detail and the local topic index. A calendar-driven pre-brief is then expected
 * to recall the topic. CalendarRows answers calendar queries from in-memory SQLite tables
 * registered under the calendar authority, so MeetingCalendarReader reads rows the test inserted.
 * Each test relies on the @Before sign-in, which sets the stub URLs and the auth client's space id
 * before any close-out runs.
 */
package ai.pellevio.threadpool.meeting

import ai.pellevio.threadpool.ai.CompanyVertexAiProvider
import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.SpaceKeyStore
import ai.pellevio.threadpool.index.TopicIndexDatabase
import ai.pellevio.threadpool.topics.TopicCatalogService
import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Attendees
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Instances
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStub
import stubs.vertex.VertexStub

@RunWith(RobolectricTestRunner::class)
class MeetingCloseoutTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val auth = SupabaseAuthClient()
    private lateinit var session: AuthSession
    private lateinit var space: String

    @Before
    fun signInToASpace() = runBlocking {
        // Both stub URLs are published as system properties before the first auth call below.
        System.setProperty("threadpool.backend.url", BackendStub.start())
        System.setProperty("threadpool.vertex.url", VertexStub.start())
        auth.sendOtp("lee@example.com")
        // lastCode returns the OTP BackendStub recorded for this email, and !! fails the set-up at
        // once if sendOtp left none.
        session = auth.verifyOtp("lee@example.com", BackendStub.lastCode("lee@example.com")!!)
        // !! makes set-up fail here if the create action returns no id.
        space = ThreadPoolAPI.spaceAction(auth, session, "create", name = "Team").createdId!!
        auth.setSpaceId(space)
    }

    /** A meeting in which speaker_1 (named Dana Lee) talks about the billing export, closed out. */
    private suspend fun closeOutBillingMeeting(): String {
        // Both utterances carry the label speaker_1, so the speaker map passed below covers every
        // line and each statement should come out as Dana Lee.
        val capture = MeetingCaptureService().apply { start(meetingEnabled = true) }
        capture.appendUtterance("Billing export review: the billing export fails on LOOPLAT-12.", "speaker_1")
        capture.appendUtterance("We agreed that Dana fixes the billing export by Friday.", "speaker_1")
        // The space key comes from SpaceKeyStore, which loads it or creates it on first use. The
        // capture's entries are converted to lines, and the returned string is the id of the
        // committed topic.
        return MeetingCloseoutService.closeOut(app, auth, session, space, SpaceKeyStore.loadOrCreateSdk(app, space), "m-1",
            "Billing export review", MeetingCloseout.linesFromEntries(capture.entries), mapOf("speaker_1" to "Dana Lee"),
            provider = CompanyVertexAiProvider(ThreadPoolAPI.vertexSession(auth, session)))
    }

    @Test
    fun closingOutCommitsTheMeetingAsATopic() = runBlocking {
        val topicId = closeOutBillingMeeting()

        val detail = TopicCatalogService.loadDetail(app, auth, session, space, topicId)
        // distinct() over every statement's speaker must leave only "Dana Lee", showing the raw
        // speaker_1 label was replaced by the mapped name.
        assertEquals(listOf("Dana Lee"), detail.statements.map { it.who }.distinct())
        // The summary is passed as the failure message, so a missing "LOOPLAT-12" shows the text
        // that was produced.
        assertTrue(detail.summary, detail.summary.contains("LOOPLAT-12"))
        // The local index must hold exactly one topic for the space after close-out, namely the
        // committed one.
        assertEquals(listOf(topicId), TopicIndexDatabase(app).fetchAllUnbounded(space).map { it.topicId })
    }

    @Test
    fun theNextCalendarEventsPrebriefRecallsTheCommittedTopic() = runBlocking {
        closeOutBillingMeeting()
        // The calendar reader's queries run with READ_CALENDAR granted, and CalendarRows is
        // installed before the reader is called.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        Robolectric.setupContentProvider(CalendarRows::class.java, CalendarContract.AUTHORITY)
            .apply {
                val now = System.currentTimeMillis()
                // There are three events: one 3 × 3,600,000 ms ago, one 600,000 ms (ten minutes)
                // ahead and one three hours ahead. The assertion expects the ten-minute one, so
                // the past and later events must both be passed over.
                event(6, "Billing sync", now - 3 * 3_600_000L)
                // The second attendee has an empty name, and the assertion expects it shown as
                // "sam", the part of its email before @.
                event(7, "Billing export review", now + 600_000L, "Dana Lee" to "dana@example.com", "" to "sam@example.com")
                event(8, "Offsite", now + 3 * 3_600_000L)
            }

        val context = MeetingCalendarContext.formatContext(MeetingCalendarReader.upcomingEvent(app))
        val brief = MeetingPrebriefService.generate(app, auth, session, space, context)

        // The brief itself is the failure message, so a mismatch shows the whole generated text.
        assertTrue(brief, brief.startsWith("Pre-brief — Billing export review with Dana Lee, sam\n") && brief.contains("People: Dana Lee"))
    }

    @Test
    fun aWeeklyMeetingIsFoundByItsNextOccurrence() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        Robolectric.setupContentProvider(CalendarRows::class.java, CalendarContract.AUTHORITY).apply {
            val soon = System.currentTimeMillis() + 600_000L
            // The event first started a week ago (7 × 86,400,000 ms), but its instances row begins
            // in ten minutes via next. The test therefore expects it to be found by its instance
            // time, not by events.dtstart.
            event(9, "Weekly standup", soon - 7 * 86_400_000L, "Bo" to "bo@example.com", next = soon)
        }
        val event = MeetingCalendarReader.upcomingEvent(app)
        // Title and attendee names are compared as one pair, so a single assertion covers both.
        assertEquals("Weekly standup" to listOf("Bo"), event.title to event.attendeeNames)
    }
}

/** Calendar provider rows (Events, Instances, Attendees) in SQLite, answering the provider's queries. */
class CalendarRows : ContentProvider() {
    /**
     * create(null) gives an in-memory database, so each provider instance starts empty. The table
     * names match the first path segment of the Events, Instances and Attendees content URIs, and
     * the column names match the contract constants used in event().
     */
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE events (_id INTEGER, title TEXT, dtstart INTEGER, description TEXT, eventLocation TEXT)")
        execSQL("CREATE TABLE instances (event_id INTEGER, title TEXT, begin INTEGER, description TEXT, eventLocation TEXT)")
        execSQL("CREATE TABLE attendees (event_id INTEGER, attendeeName TEXT, attendeeEmail TEXT)")
    }

    /** An event first held at [start]; [next] is the occurrence the instances table holds (a recurring event's later one). */
    fun event(id: Long, title: String, start: Long, vararg attendees: Pair<String, String>, next: Long = start) {
        // Only id, title and start are written, so description and eventLocation stay null.
        db.insert("events", null, ContentValues().apply { put(Events._ID, id); put(Events.TITLE, title); put(Events.DTSTART, start) })
        // The instances row begins at next, which defaults to start, so a one-off event has a
        // single occurrence at its start.
        db.insert("instances", null, ContentValues().apply {
            put(Instances.EVENT_ID, id); put(Instances.TITLE, title); put(Instances.BEGIN, next)
        })
        // Each (name, email) pair becomes its own attendees row tied to the event id. An empty
        // name is stored as given.
        for ((name, email) in attendees) {
            db.insert("attendees", null, ContentValues().apply {
                put(Attendees.EVENT_ID, id); put(Attendees.ATTENDEE_NAME, name); put(Attendees.ATTENDEE_EMAIL, email)
            })
        }
    }

    /**
     * The table is taken from the URI's first path segment only. Later segments, such as the time
     * range after instances/when, are ignored, so only the caller's selection and args filter
     * rows. A segment that names no table makes SQLite throw.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        db.query(uri.pathSegments[0], projection, selection, args, null, null, sort)

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    /**
     * The provider is read-only: inserts give null, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
