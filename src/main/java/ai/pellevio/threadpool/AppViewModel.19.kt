package ai.pellevio.threadpool

import ai.pellevio.threadpool.ai.AiKeyStore
import ai.pellevio.threadpool.ai.AiProvider
import ai.pellevio.threadpool.ai.AiProviderKind
import ai.pellevio.threadpool.ai.AiProviderResolver
import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.SpaceKeyStore
import ai.pellevio.threadpool.meeting.MeetingCaptureService
import ai.pellevio.threadpool.meeting.MeetingCloseout
import ai.pellevio.threadpool.meeting.MeetingCloseoutService
import ai.pellevio.threadpool.meeting.MeetingSpeakerMap
import ai.pellevio.threadpool.meeting.MeetingTranscriptEntry
import ai.pellevio.threadpool.meeting.OnDeviceAudioAdapter
import ai.pellevio.threadpool.settings.AppSettings
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    val auth = SupabaseAuthClient()
    private val meetingCapture = MeetingCaptureService()
    private val audioAdapter = OnDeviceAudioAdapter()
    private val _activeSpaceId = MutableStateFlow<String?>(null)
    private val _companionSessionId = MutableStateFlow("")
    private val _captureListening = MutableStateFlow(false)
    private val _captureTranscript = MutableStateFlow<List<String>>(emptyList())
    private val _captureEntries = MutableStateFlow<List<MeetingTranscriptEntry>>(emptyList())
    private val _captureStatus = MutableStateFlow<String?>(null)
    private val _speakerMap = MutableStateFlow<Map<String, String>>(emptyMap())
    private val _speakerDrafts = MutableStateFlow<Map<String, String>>(emptyMap())
    private val _skipSpeakerConfirm = MutableStateFlow(false)
    private val _closeOutStatus = MutableStateFlow<String?>(null)
    private val _appSettings = MutableStateFlow(AppSettings())

    var spaceIds: List<String> = emptyList()

    /** Closes out the current meeting transcript and commits it to topics. */
    fun closeOutMeeting(meetingContext: String) {
        viewModelScope.launch {
            _closeOutStatus.value = null
            val lines = MeetingCloseout.linesFromEntries(meetingCapture.entries)
            if (lines.isEmpty()) {
                _closeOutStatus.value = "No transcript to close out."
                return@launch
            }
            syncSpeakerDrafts(lines)
            val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull()
            if (spaceId == null) {
                _closeOutStatus.value = "No active space"
                return@launch
            }
            val spaceKey = SpaceKeyStore.sdk(
                getApplication(), spaceId
            )
            if (spaceKey == null) {
                _closeOutStatus.value =
                    "E2EE SDK unavailable — unlock another device or use recovery"
                return@launch
            }
            runCatching {
                val session = validSession()
                val provider = resolveMeetingAiProvider()
                // Apply the pending draft labels to every unnamed speaker before committing.
                val labeledMap = _speakerMap.value.let { current ->
                    var next = current
                    MeetingSpeakerMap.distinctKeys(lines).forEach { key ->
                        if (key != "me" && key.startsWith("speaker_")) {
                            val draft = _speakerDrafts.value[key].orEmpty()
                            next = MeetingSpeakerMap.applyLabel(next, key, draft)
                        }
                    }
                    next
                }.also { _speakerMap.value = it }
                val captureSessionId =
                    _companionSessionId.value.trim().ifEmpty { audioAdapter.sessionId }
                val topicId = MeetingCloseoutService.closeOut(
                    context = getApplication(),
                    auth = auth,
                    session = session,
                    spaceId = spaceId,
                    spaceKey = spaceKey,
                    sessionId = captureSessionId,
                    meetingContext = meetingContext,
                    lines = lines,
                    speakerNames = labeledMap,
                    attendeeHints = MeetingSpeakerMap.parseAttendeeNames(meetingContext),
                    skipSpeakerConfirm = _skipSpeakerConfirm.value,
                    provider = provider
                )
                _closeOutStatus.value = if (topicId.isEmpty()) {
                    "Committed to topics."
                } else {
                    "Committed — topic ${topicId.take(8)}…"
                }
                refreshIndexStats()
            }
                .onFailure { _closeOutStatus.value = it.message }
        }
    }

    private var sttPollJob: Job? = null

    private fun refreshCaptureState() {
        _captureListening.value = meetingCapture.isListening()
        _captureTranscript.value = meetingCapture.transcriptLines
        _captureEntries.value = meetingCapture.entries
        _captureStatus.value = if (audioAdapter.isRunning) audioAdapter.status else null
        syncSpeakerDrafts(MeetingCloseout.linesFromEntries(meetingCapture.entries))
    }

    private fun syncSpeakerDrafts(lines: List<MeetingCloseout.Line>) {
        val drafts = _speakerDrafts.value.toMutableMap()
        MeetingSpeakerMap.distinctKeys(lines).forEach { key ->
            if (key != "me" && key.startsWith("speaker_") && !drafts.containsKey(key)) {
                drafts[key] = _speakerMap.value[key].orEmpty()
            }
        }
        _speakerDrafts.value = drafts
    }

    private suspend fun resolveMeetingAiProvider(): AiProvider {
        val session = validSession()
        val vertex = ThreadPoolAPI.vertexSession(auth, session)
        val kind = _appSettings.value.kind()
        return if (kind == AiProviderKind.COMPANY) {
            AiProviderResolver.resolve(getApplication(), kind, vertex)
        } else {
            val byok = AiKeyStore.load(getApplication(), kind)
                ?: throw AuthException("${kind.label} requires an API key.")
            AiProviderResolver.resolve(kind, byok, vertex)
        }
    }

    private fun startSttPoll() {
        sttPollJob?.cancel()
        sttPollJob = viewModelScope.launch {
            while (true) {
                runCatching { drainSttOnce() }
                    .onFailure { _captureStatus.value = it.message }
                delay(500)
            }
        }
    }

    private fun stopSttPoll() {
        sttPollJob?.cancel()
        sttPollJob = null
    }

}
