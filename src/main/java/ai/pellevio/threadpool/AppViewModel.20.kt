package ai.pellevio.threadpool

import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.github.GithubAPIClient
import ai.pellevio.threadpool.index.TopicIndexDatabase
import ai.pellevio.threadpool.integrations.IntegrationRow
import ai.pellevio.threadpool.integrations.IntegrationsService
import ai.pellevio.threadpool.integrations.SlackChannelPick
import ai.pellevio.threadpool.meeting.MeetingCaptureService
import ai.pellevio.threadpool.meeting.MeetingCard
import ai.pellevio.threadpool.meeting.MeetingSessionService
import ai.pellevio.threadpool.meeting.MeetingSttBridge
import ai.pellevio.threadpool.meeting.OnDeviceAudioAdapter
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Auth + Space client state. Holds the Supabase session and list of spaces.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val auth = SupabaseAuthClient()
    private val session: StateFlow<AuthSession> = MutableStateFlow(auth.loadSession())
    private val _status = MutableStateFlow<String?>(null)
    private val _waitingForSibling = MutableStateFlow(false)
    // Explicit current-Space selection. When null, runtime scope falls back to
    // the first known Space.
    private val _activeSpaceId = MutableStateFlow<String?>(null)
    private val _integrations = MutableStateFlow<List<IntegrationRow>>(emptyList())
    private val _githubAvailableRepos = MutableStateFlow<List<GithubAPIClient.RepoRef>>(emptyList())
    private val _slackAvailableChannels = MutableStateFlow<List<SlackChannelPick>>(emptyList())

    /**
     * Remote companion state, populated by [pollCompanionOnce].
     */
    private val _companionSessionId = MutableStateFlow("")
    private val _companionCards = MutableStateFlow<List<MeetingCard>>(emptyList())
    private val meetingCapture = MeetingCaptureService()
    private val audioAdapter = OnDeviceAudioAdapter()
    private val _companionError = MutableStateFlow<String?>(null)

    private var spaceIds: List<String> = emptyList()

    private suspend fun drainSttOnce() {
        if (!meetingCapture.isListening || !audioAdapter.isRunning) return
        val poolId = _activeSpaceId.value ?: spaceIds.firstOrNull() ?: return
        val index = TopicIndexDatabase(getApplication()).fetchAllUnbounded(poolId)
        val session = validSession()
        val aiProvider = resolveMeetingAiProvider()
        val sessionId = MeetingSessionService.resolvePublishSessionId(
            companionSessionId = _companionSessionId.value,
            bridgeSessionId = audioAdapter.sessionId,
        )
        MeetingSttBridge.processPendingLines(
            adapter = audioAdapter,
            capture = meetingCapture,
            api = ThreadPoolAPI,
            auth = auth,
            session = session,
            index = index,
            aiProvider = aiProvider,
            sessionId = sessionId,
        )
        refreshCaptureState()
    }

    private suspend fun pollCompanionOnce() {
        val sessionId = _companionSessionId.value.trim()
        if (sessionId.isEmpty()) return
        runCatching {
            val session = validSession()
            val cards = ThreadPoolAPI.fetchMeetingSession(auth, session, sessionId)
            _companionCards.value = cards
            _companionError.value = null
        }.onFailure {
            _companionError.value = it.message
        }
    }

    fun reloadIntegrations() {
        viewModelScope.launch {
            if (_waitingForSibling.value || spaceIds.isEmpty()) return@launch
            runCatching {
                val session = validSession()
                val items = IntegrationsService.loadRows(auth, session)
                _integrations.value = items
                syncIntegrationSettings(items)
                // Seed the pickers from the saved rows when nothing has been loaded yet.
                items.firstOrNull { it.id == "github" }?.let { row ->
                    if (_githubAvailableRepos.value.isEmpty()) {
                        if (row.githubRepos.isNotEmpty()) {
                            _githubAvailableRepos.value = row.githubRepos
                        }
                    }
                }
                if (_slackAvailableChannels.value.isEmpty()) {
                    items.firstOrNull { it.id == "slack" }?.let { row ->
                        if (row.slackChannels.isNotEmpty()) {
                            _slackAvailableChannels.value = row.slackChannels
                        }
                    }
                }
            }.onFailure { _status.value = it.message }
        }
    }
}
