package ai.pellevio.threadpool

import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.SpaceKeyStore
import ai.pellevio.threadpool.github.GithubAPIClient
import ai.pellevio.threadpool.integrations.IntegrationRow
import ai.pellevio.threadpool.integrations.OAuthCredentialStore
import ai.pellevio.threadpool.integrations.SlackChannelPick
import ai.pellevio.threadpool.slack.SlackAPIClient
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val auth = SupabaseAuthClient()
    private val session: StateFlow<AuthSession?> = auth.session
    internal val _status = MutableStateFlow<String?>(null)
    private val _activeSpaceId = MutableStateFlow<String?>(null)
    internal val _integrations = MutableStateFlow<List<IntegrationRow>>(emptyList())
    private val _githubAvailableRepos = MutableStateFlow<List<GithubAPIClient.RepoRef>>(emptyList())
    private val _githubSelection = MutableStateFlow<Set<String>>(emptySet())
    private val _slackAvailableChannels = MutableStateFlow<List<SlackChannelPick>>(emptyList())
    private val _slackSelection = MutableStateFlow<Set<String>>(emptySet())
    lateinit var spaceIds: List<String>

    /**
     * Lists the channels available to the connected Slack workspace. The
     * OAuth credential is loaded through the space's E2EE SDK and Slack is
     * called with the plaintext access token.
     */
    fun loadSlackChannels(reportError: Boolean) {
        viewModelScope.launch {
            val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull()
            if (spaceId == null) { _status.value = "No active space"; return@launch }
            runCatching {
                val session = validSession()
                auth.setSpaceId(spaceId)
                val connected = _integrations.value.any { it.id == "slack" && it.connected }
                if (!connected) { _status.value = "Connect Slack first"; return@launch }
                val sdk = SpaceKeyStore.sdk(getApplication(), spaceId)
                    ?: throw AuthException("E2EE SDK unavailable — unlock another device or use recovery")
                val credential = OAuthCredentialStore.load(auth, session, "slack", sdk)
                _slackAvailableChannels.value = SlackAPIClient.listAvailableChannels(credential.accessToken)
                syncSlackSelection(_integrations.value)
            }.onFailure { error ->
                if (reportError || _slackAvailableChannels.value.isEmpty()) {
                    _status.value = error.message
                }
            }
        }
    }

    fun toggleSlackChannel(id: String, selected: Boolean) {
        _slackSelection.value = if (selected) _slackSelection.value + id else _slackSelection.value - id
    }

    fun saveSlackChannels() {
        viewModelScope.launch {
            runCatching {
                val all = _slackAvailableChannels.value.associateBy { it.id }
                val existing = _integrations.value.firstOrNull { it.id == "slack" }?.slackChannels.orEmpty()
                // Available channels take precedence; selected ids missing
                // from the available list fall back to the channel stored on
                // the Slack row instead of being dropped.
                val selected = _slackSelection.value.sorted().mapNotNull { all[it] ?: existing.firstOrNull { channel -> channel.id == it } }
                val session = validSession()
                ThreadPoolAPI.saveSlackChannels(auth, session, selected)
                _integrations.value = _integrations.value.map {
                    if (it.id == "slack") it.copy(slackChannels = selected) else it
                }
                syncSlackSelection(_integrations.value)
                _status.value = "Saved Slack channels"
            }.onFailure { _status.value = it.message }
        }
    }

    /** Lists the repositories available to the connected GitHub account. */
    fun loadGithubRepos(reportError: Boolean = true) {
        viewModelScope.launch {
            val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull()
            if (spaceId == null) { _status.value = "No active space"; return@launch }
            runCatching {
                val session = validSession()
                auth.setSpaceId(spaceId)
                val connected = _integrations.value.any { it.id == "github" && it.connected }
                if (!connected) { _status.value = "Connect GitHub first"; return@launch }
                val sdk = SpaceKeyStore.sdk(getApplication(), spaceId)
                    ?: throw AuthException("E2EE SDK unavailable — unlock another device or use recovery")
                val credential = OAuthCredentialStore.load(auth, session, "github", sdk)
                _githubAvailableRepos.value = GithubAPIClient.listAvailableRepos(credential.accessToken, credential.metadata)
                syncGithubSelection(_integrations.value)
            }.onFailure { error ->
                if (reportError || _githubAvailableRepos.value.isEmpty()) {
                    _status.value = error.message
                }
            }
        }
    }

    fun toggleGithubRepo(fullName: String, selected: Boolean) {
        _githubSelection.value =
            if (selected) _githubSelection.value + fullName else _githubSelection.value - fullName
    }

}
