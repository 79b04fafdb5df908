/*
 * Keeps meeting capture state: a listening flag, a growing transcript and the HUD session that the
 * live pipeline carries from one utterance to the next. start turns capture on when meeting mode
 * is enabled and seeds the transcript. Each append path trims the text, ignores it when not
 * listening or blank, and logs it with local classification when there are no index hits. With
 * hits, the utterance goes to MeetingLivePipeline or MeetingLiveService, and the returned session,
 * trigger and card replace the stored ones, so each call builds on the previous one.
 */
package ai.pellevio.threadpool.meeting

import ai.pellevio.threadpool.ai.AiProvider
import ai.pellevio.threadpool.settings.DeviceCapabilities
import android.content.Context
import java.io.UnsupportedEncodingException
import java.time.Instant
import org.json.JSONException
import org.json.JSONObject

/** Capture state for meeting mode: transcript entries and the live HUD session. */
class MeetingCaptureService {

    var isListening: Boolean = false
        private set
    /**
     * A new list is assigned on every append, so a list already read from entries does not change
     * afterwards.
     */
    private var _entries: List<MeetingTranscriptEntry> = emptyList()
    val entries: List<MeetingTranscriptEntry> get() = _entries
    val transcriptLines: List<String> get() = _entries.map { it.text }
    /** Only entries that classified as question/claim. */
    val triggerEntries: List<MeetingTranscriptEntry>
        get() = _entries.filter {
            // This is recomputed on every read, and entries of kind other, such as the start
            // placeholder, are left out.
            it.kind == MeetingUtteranceKind.question || it.kind == MeetingUtteranceKind.claim
        }

    /**
     * This holds the last fire time and the fired texts between utterances.
     */
    private var hudSession = MeetingHudSessionState.initial

    var lastTrigger: MeetingLiveTrigger? = null
        private set

    /** Latest card produced by the live pipeline. */
    var lastHudCard: MeetingCard? = null
        private set

    fun start(context: Context) {
        start(DeviceCapabilities.load(context).meetingEnabled)
    }

    fun start(meetingEnabled: Boolean) {
        // When meeting mode is off, nothing changes, so an earlier transcript and listening state
        // stay as they were.
        if (!meetingEnabled) return
        isListening = true
        resetHudSession()
        // Any previous transcript is discarded, and a single placeholder line of kind other
        // replaces it.
        _entries = listOf(
            MeetingTranscriptEntry(
                text = "Listening — on-device STT active.",
                kind = MeetingUtteranceKind.other,
            ),
        )
    }

    fun stop() {
        // Only the flag changes: the transcript, session, trigger and card are kept, and appends
        // return null until start runs again.
        isListening = false
    }

    fun resetHudSession() {
        hudSession = MeetingHudSessionState.initial
        lastTrigger = null
        lastHudCard = null
    }

    /**
     * @param judgeRaw Optional judge JSON; without it no card is produced, only the trigger is recorded.
     */
    fun appendUtterance(
        text: String,
        speakerKey: String = "me",
        indexHits: List<MeetingIndexHit> = emptyList(),
        judgeRaw: JSONObject? = null,
    ): MeetingCard? {
        // For blank text or when not listening, nothing is recorded and null is returned.
        if (!isListening) return null
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return null

        // No index hits → only log the utterance, do not fire logic.
        if (indexHits.isEmpty()) {
            _entries = _entries + MeetingTranscriptEntry(
                speakerKey,
                trimmed,
                MeetingUtterance.classify(trimmed),
                Instant.now().toString(),
            )
            return null
        }

        if (judgeRaw != null) {
            val result = MeetingLivePipeline.processUtteranceToCard(
                text = trimmed,
                hits = indexHits,
                hudSession = hudSession,
                judgeRaw = judgeRaw,
            )
            _entries = _entries + MeetingTranscriptEntry(
                speakerKey,
                trimmed,
                result.kind,
                Instant.now().toString(),
            )
            // Storing the returned session lets the next utterance see this fire time and fired
            // text.
            hudSession = result.hudSession
            lastTrigger = result.trigger
            lastHudCard = result.card
            return result.card
        }

        // Without judge JSON, only the trigger is decided, and hudSession and lastHudCard keep
        // their earlier values.
        val (kind, trigger) = MeetingLivePipeline.processUtterance(
            text = trimmed,
            hits = indexHits,
            lastFiredAtMs = hudSession.lastFiredAtMs,
            firedTexts = hudSession.firedTexts.toSet(),
        )
        _entries = _entries + MeetingTranscriptEntry(speakerKey, trimmed, kind, Instant.now().toString())
        lastTrigger = trigger
        return null
    }

    /**
     * Records a result already produced by the live pipeline, without calling the judge again.
     */
    fun applyLiveResult(text: String, speakerKey: String, result: MeetingLiveCardResult) {
        // There is no listening check or trimming here, so the text is stored exactly as passed.
        _entries = _entries + MeetingTranscriptEntry(speakerKey, text, result.kind, Instant.now().toString())
        hudSession = result.hudSession
        lastTrigger = result.trigger
        lastHudCard = result.card
    }

    /** Real judge via [MeetingLiveService.processWithJudge]. */
    @Throws(UnsupportedEncodingException::class, JSONException::class)
    suspend fun appendUtteranceWithJudge(
        text: String,
        speakerKey: String = "me",
        indexHits: List<MeetingIndexHit>,
        provider: AiProvider,
    ): MeetingCard? {
        if (!isListening) return null
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return null
        if (indexHits.isEmpty()) {
            _entries = _entries + MeetingTranscriptEntry(
                speakerKey,
                trimmed,
                MeetingUtterance.classify(trimmed),
                Instant.now().toString(),
            )
            return null
        }
        // hudSession is read before this suspend call and is replaced by applyLiveResult after it
        // returns.
        val result = MeetingLiveService.processWithJudge(
            text = trimmed,
            hits = indexHits,
            hudSession = hudSession,
            provider = provider,
        )
        applyLiveResult(trimmed, speakerKey, result)
        return result.card
    }
}
