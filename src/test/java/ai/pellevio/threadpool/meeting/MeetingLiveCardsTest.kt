/*
 * Checks the live meeting card path in three ways. First, a question fed through
 * OnDeviceAudioAdapter and MeetingSttBridge should become an answer card, published under a
 * session id and read back from BackendStub. Second, a companion view model should show the cards
 * another client published. Third, card parsing should keep a row whose citations are null.
 * MeetingApp brings the app up as a signed-in user with Meeting enabled, and it pumps the main
 * looper so the view model's coroutines advance under Robolectric.
 */
package ai.pellevio.threadpool.meeting

import ai.pellevio.threadpool.ai.CompanyVertexAiProvider
import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.api.VertexClient
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.index.TopicIndexEntry
import ai.pellevio.threadpool.AppViewModel
import ai.pellevio.threadpool.auth.SessionStore
import ai.pellevio.threadpool.settings.DeviceCapabilities
import android.app.Application
import android.content.Context
import android.os.Looper
import java.time.Duration
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStub
import stubs.vertex.VertexStub

@RunWith(RobolectricTestRunner::class)
class MeetingLiveCardsTest {
    @Test
    fun aQuestionAboutACommittedTopicIsAnsweredOnTheSessionsCards() = runBlocking {
        System.setProperty("threadpool.backend.url", BackendStub.start())
        System.setProperty("threadpool.vertex.url", VertexStub.start())
        val auth = SupabaseAuthClient()
        auth.sendOtp("mia@example.com")
        val session = auth.verifyOtp("mia@example.com", BackendStub.lastCode("mia@example.com")!!)
        val vertex = ThreadPoolAPI.vertexSession(auth, session)
        val summary = "The billing export job fails on LOOPLAT-12 since Monday; Bob fixes the export by Friday."
        // The topic is built in memory rather than committed. Its embedding is VertexStub's vector
        // for the same summary text, and the bridge receives it directly as the candidate list.
        val topic = TopicIndexEntry("t-billing", "Billing export failures", summary,
            VertexClient.embedMany(listOf(summary), vertex)[0], null, "text-embedding-004", listOf("LOOPLAT-12"))
        val capture = MeetingCaptureService().apply { start(meetingEnabled = true) }
        // loadWhisper = false is passed, and the spoken line is supplied through feedLine below.
        val adapter = OnDeviceAudioAdapter().apply { start(ApplicationProvider.getApplicationContext<Context>(), loadWhisper = false) }

        adapter.feedLine(TranscriptLine("speaker_1", "When is the billing export on LOOPLAT-12 fixed?", "2026-01-05T10:00:00Z"))
        // The bridge processes the fed line against the one candidate topic and publishes under
        // "desk-1", the id the fetch below reads.
        MeetingSttBridge.processPendingLines(adapter, capture, ThreadPoolAPI, auth, session, listOf(topic),
            CompanyVertexAiProvider(vertex), publishSessionId = "desk-1")

        // single() fails unless exactly one card was published for "desk-1".
        val card = ThreadPoolAPI.fetchMeetingSession(auth, session, "desk-1").single()
        assertEquals(MeetingCardKind.ANSWER, card.kind)
        assertEquals(listOf("t-billing"), card.citations.map { it.topicId })
    }

    @Test
    fun theCompanionShowsTheCardsItsDesktopSessionPublished() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // This must come first because it starts the stubs and sets their URLs, which the desk
        // client's calls below depend on.
        val vm = MeetingApp.signedInViewModel(app, "ivo@example.com")
        // A second auth client signs in as the same email and publishes to session "desk-9".
        val desk = SupabaseAuthClient()
        val card = MeetingCard(MeetingCardKind.FACT_CHECK, "LOOPLAT-12 ships on Friday", "Confirmed: Bob fixes it by Friday.",
            listOf(MeetingCard.Citation("t-billing", "Bob · Mon: I'll fix the billing export by Friday")))
        runBlocking {
            desk.sendOtp("ivo@example.com")
            ThreadPoolAPI.publishMeetingSession(desk, desk.verifyOtp("ivo@example.com", BackendStub.lastCode("ivo@example.com")!!), "desk-9", listOf(card))
        }

        // The session id is set before the companion is started.
        vm.setCompanionSessionId("desk-9")
        vm.startCompanion()
        // Pumps the main looper until a card arrives or a minute passes. A timeout is not an error
        // here, so a miss surfaces in the assertion below.
        MeetingApp.awaitMain { vm.companionCards.value.isNotEmpty() }
        vm.stopCompanion()

        // The shown list must equal exactly the one published card.
        assertEquals(listOf(card), vm.companionCards.value)
    }

    @Test
    fun aCardWithNullCitationsIsKeptWithoutThem() {
        // JSON null for citations must parse. The expected card omits the citations argument and
        // so takes its default.
        val rows = Json.parseToJsonElement("""[{"kind":"answer","title":"LOOPLAT-12","body":"Fixed by Friday.","citations":null}]""")
        assertEquals(listOf(MeetingCard(MeetingCardKind.ANSWER, "LOOPLAT-12", "Fixed by Friday.")), MeetingSessionService.parseCards(rows.jsonArray))
    }
}

/** The app as a signed-in user starts it: a session with a space, Meeting enabled, and the view model. */
object MeetingApp {
    /**
     * Each call starts the stubs and resets their URL properties, then signs in and creates a
     * space named Team.
     */
    fun signedInViewModel(app: Application, email: String): AppViewModel {
        System.setProperty("threadpool.backend.url", BackendStub.start())
        System.setProperty("threadpool.vertex.url", VertexStub.start())
        val auth = SupabaseAuthClient()
        val session = runBlocking {
            auth.sendOtp(email)
            // The created space is not set on the auth client here. The view model is expected to
            // find an active space on its own, which the wait below checks.
            auth.verifyOtp(email, BackendStub.lastCode(email)!!).also { ThreadPoolAPI.spaceAction(auth, it, "create", name = "Team") }
        }
        SessionStore.save(app, session)
        // Capabilities are saved before the view model is built: Meeting on, background ingest
        // off.
        DeviceCapabilities.save(app, DeviceCapabilities(meetingEnabled = true, backgroundIngestEnabled = false))
        // Returns once activeSpaceId is non-null, or after the one-minute limit in awaitMain,
        // which the caller cannot tell apart.
        return AppViewModel(app).also { vm -> awaitMain { vm.activeSpaceId.value != null } }
    }

    /** Runs the main looper (the view model's coroutines) until [done], for at most a minute. */
    fun awaitMain(done: () -> Boolean) {
        // The deadline is 60,000 ms of wall-clock time.
        val end = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < end) {
            // Each round advances the main looper's clock by 500 ms, running whatever is then due,
            // and sleeps 20 ms of real time so work on other threads can move.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
        }
    }
}
