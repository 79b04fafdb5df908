package ai.pellevio.threadpool.meeting

import ai.pellevio.threadpool.ai.CompanyVertexAiProvider
import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.api.VertexClient
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.index.TopicIndexEntry
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        val topic = TopicIndexEntry("t-billing", "Billing export failures", summary,
            VertexClient.embedMany(listOf(summary), vertex)[0], null, "text-embedding-004", listOf("LOOPLAT-12"))
        val capture = MeetingCaptureService().apply { start(meetingEnabled = true) }
        val adapter = OnDeviceAudioAdapter().apply { start(ApplicationProvider.getApplicationContext<Context>(), loadWhisper = false) }

        adapter.feedLine(TranscriptLine("speaker_1", "When is the billing export on LOOPLAT-12 fixed?", "2026-01-05T10:00:00Z"))
        MeetingSttBridge.processPendingLines(adapter, capture, ThreadPoolAPI, auth, session, listOf(topic),
            CompanyVertexAiProvider(vertex), publishSessionId = "desk-1")

        val card = ThreadPoolAPI.fetchMeetingSession(auth, session, "desk-1").single()
        assertEquals(MeetingCardKind.ANSWER, card.kind)
        assertEquals(listOf("t-billing"), card.citations.map { it.topicId })
    }
}
