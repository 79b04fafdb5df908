package ai.pellevio.threadpool

import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.SpaceKeyStore
import ai.pellevio.threadpool.github.GithubAPIClient
import ai.pellevio.threadpool.integrations.IntegrationRow
import ai.pellevio.threadpool.integrations.OAuthCredentialStore
import ai.pellevio.threadpool.jira.JiraAPIClient
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val auth = SupabaseAuthClient()
    private val _status = MutableStateFlow<String?>("")
    private val _activeSpaceId = MutableStateFlow<String?>(null)
    private val _integrations = MutableStateFlow<List<IntegrationRow>>(emptyList())
    private var spaceIds: List<String> = emptyList()

    private val _jiraAvailableProjects = MutableStateFlow<List<JiraAPIClient.JiraProjectRef>>(emptyList())
    private val _jiraSelection = MutableStateFlow<Set<String>>(emptySet())

    private val _githubAvailableRepos = MutableStateFlow<List<GithubAPIClient.RepoRef>>(emptyList())
    private val _githubSelection = MutableStateFlow<Set<String>>(emptySet())

    fun saveGithubRepos() {
        viewModelScope.launch {
            runCatching {
                val available = _githubAvailableRepos.value.associateBy { it.fullName }
                val githubRow = _integrations.value.firstOrNull { it.id == "github" }
                val selected = _githubSelection.value.sorted().mapNotNull { name ->
                    // Fall back to the repos already stored on the GitHub row.
                    available[name] ?: githubRow?.githubRepos?.firstOrNull { it.fullName == name }
                }
                ThreadPoolAPI.saveGithubRepos(auth, validSession(), selected)
                _integrations.value = _integrations.value.map { row ->
                    if (row.id == "github") row.copy(githubRepos = selected) else row
                }
                syncGithubSelection(_integrations.value)
                _status.value = "Saved GitHub repositories"
            }.onFailure { _status.value = it.message }
        }
    }

    fun loadJiraProjects() {
        viewModelScope.launch {
            val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull()
            if (spaceId == null) {
                _status.value = "No active space"
                return@launch
            }
            runCatching {
                val current = validSession()
                auth.setSpaceId(spaceId)
                if (_integrations.value.none { it.id == "jira" && it.connected }) {
                    _status.value = "Connect Jira first"
                    return@launch
                }
                val sdk = SpaceKeyStore.sdk(getApplication<Application>(), spaceId)
                    ?: throw AuthException("E2EE SDK unavailable \u2014 unlock another device or use recovery")
                val loaded = OAuthCredentialStore.load(auth, current, "jira", sdk)
                val jiraCred = JiraAPIClient.credential(loaded.accessToken, loaded.metadata)
                    ?: throw AuthException("Jira credential missing \u2014 connect Jira first")
                val (site, selected, available) = JiraAPIClient.listProjects(jiraCred)
                _jiraAvailableProjects.value = available
                _jiraSelection.value = selected.map { it.key }.toSet()
                _integrations.value = _integrations.value.map { row ->
                    if (row.id == "jira") {
                        row.copy(jiraSite = site ?: row.jiraSite, jiraProjects = selected)
                    } else row
                }
            }.onFailure { _status.value = it.message }
        }
    }

    fun toggleJiraProject(key: String, selected: Boolean) {
        _jiraSelection.value = if (selected) _jiraSelection.value + key else _jiraSelection.value - key
    }
}
