package ai.pellevio.threadpool

import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.github.GithubAPIClient
import ai.pellevio.threadpool.integrations.IntegrationRow
import ai.pellevio.threadpool.integrations.IntegrationsService
import ai.pellevio.threadpool.integrations.SlackChannelPick
import ai.pellevio.threadpool.spaces.SpaceOnboarding
import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    val auth = SupabaseAuthClient()

    private val _session = MutableStateFlow<AuthSession?>(null)
    private val session: StateFlow<AuthSession?> = _session
    private val _status = MutableStateFlow<String?>(null)

    private val _activeSpaceId = MutableStateFlow<String?>(null)
    private var spaceIds: List<String> = emptyList()

    private val _integrations = MutableStateFlow<List<IntegrationRow>>(emptyList())
    private val _githubAvailableRepos = MutableStateFlow<List<GithubAPIClient.RepoRef>>(emptyList())
    private val _slackAvailableChannels = MutableStateFlow<List<SlackChannelPick>>(emptyList())

    fun connectIntegration(platform: String) {
        viewModelScope.launch {
            SpaceOnboarding.oauthBlockedReason(_activeSpaceId.value, spaceIds)?.let {
                _status.value = it
                return@launch
            }
            val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull() ?: return@launch
            runCatching {
                val sess = validSession()
                val url = IntegrationsService.oauthStartUrl(auth, sess, platform, spaceId)
                IntegrationsService.openConnectUrl(getApplication(), url)
                _status.value = "Complete sign-in in the browser…"
            }.onFailure {
                _status.value = it.message
            }
        }
    }

    fun disconnectIntegration(platform: String) {
        viewModelScope.launch {
            runCatching {
                val sess = validSession()
                IntegrationsService.disconnect(auth, sess, platform)
                reloadIntegrations()
                _status.value = "Disconnected $platform"
            }.onFailure {
                _status.value = it.message
            }
        }
    }

    fun handleOAuthCallback(uri: Uri) {
        if (uri.scheme != "threadpool" || uri.host != "oauth") return
        val code = uri.getQueryParameter("code") ?: return
        val state = uri.getQueryParameter("state") ?: return
        val platform = uri.getQueryParameter("platform") ?: "slack"
        val installationId = uri.getQueryParameter("installation_id")
        SpaceOnboarding.oauthBlockedReason(_activeSpaceId.value, spaceIds)?.let {
            _status.value = it
            return
        }
        val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull() ?: return
        viewModelScope.launch {
            runCatching {
                val sess = validSession()
                val installation = IntegrationsService.finishOAuth(
                    getApplication(), auth, sess, platform, code, state, installationId, spaceId
                )
                reloadIntegrations()
                if (platform == "slack") {
                    _status.value = if (installation != null) {
                        "Connected Slack — $installation. Pick channels, then Sync Slack."
                    } else {
                        "Connected Slack. Pick channels, then Sync Slack."
                    }
                    // Show the saved channel picks until the live list arrives
                    val saved = _integrations.value.firstOrNull { it.id == "slack" }?.slackChannels.orEmpty()
                    if (_slackAvailableChannels.value.isEmpty() && saved.isNotEmpty()) {
                        _slackAvailableChannels.value = saved
                    }
                    loadSlackChannels(reportError = false)
                } else if (platform == "github") {
                    _status.value = if (installation != null) {
                        "Connected GitHub — $installation. Pick repositories, then Sync GitHub."
                    } else {
                        "Connected GitHub. Pick repositories, then Sync GitHub."
                    }
                    // Show the saved repository picks until the live list arrives
                    val saved = _integrations.value.firstOrNull { it.id == "github" }?.githubRepos.orEmpty()
                    if (_githubAvailableRepos.value.isEmpty() && saved.isNotEmpty()) {
                        _githubAvailableRepos.value = saved
                    }
                    loadGithubRepos(reportError = false)
                } else {
                    _status.value = if (installation != null) {
                        "Connected $platform — $installation"
                    } else {
                        "Connected $platform"
                    }
                }
            }.onFailure {
                _status.value = it.message
            }
        }
    }

}
