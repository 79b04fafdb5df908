/*
 * Runs on the IO dispatcher and takes each line from the adapter's drainLines in order, passing
 * its text and speaker key to MeetingLiveCaptureService.processUtterance together with the
 * caller's session, index entries, provider and optional publish session id.
 */
package ai.pellevio.threadpool.meeting

import ai.pellevio.threadpool.ai.AiProvider
import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.index.TopicIndexEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Drains [OnDeviceAudioAdapter] pending lines into [MeetingLiveCaptureService].
 */
object MeetingSttBridge {
    suspend fun processPendingLines(
        adapter: OnDeviceAudioAdapter,
        capture: MeetingCaptureService,
        api: ThreadPoolAPI,
        auth: SupabaseAuthClient,
        session: AuthSession,
        indexEntries: List<TopicIndexEntry>,
        provider: AiProvider,
        publishSessionId: String? = null,
    ) = withContext(Dispatchers.IO) {
        // Embedding and judge calls block on the network: keep them off the main thread.
        for (line in adapter.drainLines()) {
            // Each call is awaited before the next line starts, so lines are handled one at a
            // time, and an exception from one line ends the loop for the lines drained after it.
            MeetingLiveCaptureService.processUtterance(
                api = api,
                auth = auth,
                session = session,
                utterance = line.text,
                capture = capture,
                indexEntries = indexEntries,
                provider = provider,
                speakerKey = line.speakerKey,
                publishSessionId = publishSessionId,
            )
        }
    }
}
