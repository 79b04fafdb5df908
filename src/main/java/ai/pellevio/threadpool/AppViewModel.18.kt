package ai.pellevio.threadpool

import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.meeting.MeetingAndroidPermissions
import ai.pellevio.threadpool.meeting.MeetingCaptureService
import ai.pellevio.threadpool.meeting.MeetingPrebriefService
import ai.pellevio.threadpool.meeting.MeetingSpeakerMap
import ai.pellevio.threadpool.meeting.OnDeviceAudioAdapter
import ai.pellevio.threadpool.settings.DeviceCapabilities
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    val auth = SupabaseAuthClient()
    private val session = auth.session

    // ── Space scoping ────────────────────────────────────────────────────

    private val _activeSpaceId = MutableStateFlow<String?>(null)
    internal var spaceIds: List<String> = emptyList()

    // ── Capabilities (Settings flags + device) ───────────────────────────
    private val _deviceCaps = MutableStateFlow(DeviceCapabilities.detect(application))

    // ── Meeting intelligence ─────────────────────────────────────────────
    private val _prebriefLoading = MutableStateFlow(false)
    private val _prebriefText = MutableStateFlow<String?>(null)
    private val _prebriefError = MutableStateFlow<String?>(null)
    private val _companionSessionId = MutableStateFlow("")
    private val _companionListening = MutableStateFlow(false)
    private var companionPollJob: Job? = null

    private val meetingCapture = MeetingCaptureService()
    private val audioAdapter = OnDeviceAudioAdapter()
    private val _captureStatus = MutableStateFlow<String?>(null)
    private val _speakerMap = MutableStateFlow<Map<String, String>>(emptyMap())
    private val _speakerDrafts = MutableStateFlow<Map<String, String>>(emptyMap())
    private val _skipSpeakerConfirm = MutableStateFlow(false)
    private var pendingMeetingCapture = false
    private val _closeOutStatus = MutableStateFlow<String?>(null)
    var requestMicPermission: (() -> Unit)? = null
    private val _companionError = MutableStateFlow<String?>(null)

    fun submitPrebrief(context: String) {
        viewModelScope.launch {
            if (!_deviceCaps.value.meetingEnabled) {
                _prebriefError.value = "Enable Meeting in Settings → Preferences"
                return@launch
            }
            val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull()
            if (spaceId == null) {
                _prebriefError.value = "No active space"
                return@launch
            }
            _prebriefLoading.value = true
            _prebriefError.value = null
            _prebriefText.value = null
            try {
                val s = validSession()
                _prebriefText.value = MeetingPrebriefService.generate(
                    getApplication<Application>(),
                    auth,
                    s,
                    spaceId,
                    context
                )
            } catch (e: Exception) {
                _prebriefError.value = e.message
            } finally {
                _prebriefLoading.value = false
            }
        }
    }

    fun setCompanionSessionId(value: String) { _companionSessionId.value = value }

    fun startCompanion() {
        if (!_deviceCaps.value.meetingEnabled) {
            _companionError.value = "Enable Meeting in Settings → Preferences"
            return
        }
        val sid = _companionSessionId.value.trim()
        if (sid.isEmpty()) {
            _companionError.value = "Enter a session ID from your desktop"
            return
        }
        _companionListening.value = true
        _companionError.value = null
        companionPollJob?.cancel()
        // Poll the companion session every 3 seconds while listening is on
        companionPollJob = viewModelScope.launch {
            while (_companionListening.value) {
                pollCompanionOnce()
                delay(3000)
            }
        }
    }

    fun stopCompanion() {
        _companionListening.value = false
        companionPollJob?.cancel()
        companionPollJob = null
    }

    fun startMeetingCapture() {
        val app = getApplication<Application>()
        if (!MeetingAndroidPermissions.hasMicPermission(app)) {
            pendingMeetingCapture = true
            requestMicPermission?.invoke() ?: run {
                _captureStatus.value = "Microphone permission required"
            }
            return
        }
        startMeetingCaptureInternal()
    }

    fun onMicPermissionResult(granted: Boolean) {
        if (!pendingMeetingCapture) return
        pendingMeetingCapture = false
        if (granted) startMeetingCaptureInternal()
        else _captureStatus.value = "Microphone permission denied — enable in Settings"
    }

    private fun startMeetingCaptureInternal() {
        if (_companionSessionId.value.trim().isEmpty()) {
            _companionSessionId.value = audioAdapter.sessionId
        }
        meetingCapture.start(getApplication())
        audioAdapter.runCatching { start(getApplication()) }
            .onFailure {
                meetingCapture.stop()
                _captureStatus.value = it.message
                return
            }
        _speakerMap.value = emptyMap()
        _speakerDrafts.value = emptyMap()
        _skipSpeakerConfirm.value = false
        _closeOutStatus.value = null
        refreshCaptureState()
        startSttPoll()
    }

    fun stopMeetingCapture() {
        stopSttPoll()
        audioAdapter.stop()
        meetingCapture.stop()
        refreshCaptureState()
    }

    fun setSpeakerDraft(key: String, value: String) {
        _speakerDrafts.value = _speakerDrafts.value + (key to value)
    }

    fun applySpeakerLabel(key: String) {
        val name = _speakerDrafts.value[key].orEmpty()
        _speakerMap.value = MeetingSpeakerMap.applyLabel(_speakerMap.value, key, name)
    }

    fun applyAttendeeToSpeaker(key: String, name: String) {
        setSpeakerDraft(key, name)
        applySpeakerLabel(key)
    }

    fun setSkipSpeakerConfirm(value: Boolean) { _skipSpeakerConfirm.value = value }

}
