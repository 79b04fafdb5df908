package ai.pellevio.threadpool

import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.github.GithubAPIClient
import ai.pellevio.threadpool.google.GoogleSyncSources
import ai.pellevio.threadpool.integrations.IntegrationRow
import ai.pellevio.threadpool.integrations.SlackChannelPick
import ai.pellevio.threadpool.jira.JiraAPIClient
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val auth = SupabaseAuthClient()
    internal val _status = MutableStateFlow<String?>(null)
    internal val _integrations = MutableStateFlow<List<IntegrationRow>>(emptyList())
    private val _jiraAvailableProjects = MutableStateFlow<List<JiraAPIClient.JiraProjectRef>>(emptyList())
    private val _jiraSelection = MutableStateFlow<Set<String>>(emptySet())
    private val _githubAvailableRepos = MutableStateFlow<List<GithubAPIClient.RepoRef>>(emptyList())
    private val _githubSelection = MutableStateFlow<Set<String>>(emptySet())
    private val _slackAvailableChannels = MutableStateFlow<List<SlackChannelPick>>(emptyList())
    private val _slackSelection = MutableStateFlow<Set<String>>(emptySet())
    private val _googleSources = MutableStateFlow(GoogleSyncSources.DEFAULT)

    fun saveJiraProjects() {
        viewModelScope.launch {
            runCatching {
                val session = validSession()
                val available = _jiraAvailableProjects.value.associateBy { it.key }
                val catalog = _integrations.value.firstOrNull { it.id == "jira" }
                // Keys missing from the fetched list fall back to the projects already saved on the row
                val selected = _jiraSelection.value.sorted().mapNotNull { key ->
                    available[key] ?: catalog?.jiraProjects?.firstOrNull { it.key == key }
                }
                ThreadPoolAPI.saveJiraProjects(auth, session, selected)
                _integrations.value = _integrations.value.map { row ->
                    if (row.id == "jira") row.copy(jiraProjects = selected) else row
                }
                _status.value = "Saved Jira projects"
            }.onFailure { _status.value = it.message }
        }
    }

    fun setGoogleSources(sources: GoogleSyncSources) {
        _googleSources.value = sources
    }

    fun saveGoogleSources() {
        viewModelScope.launch {
            runCatching {
                val session = validSession()
                val sources = _googleSources.value
                ThreadPoolAPI.saveGoogleSync(auth, session, sources)
                _integrations.value = _integrations.value.map { row ->
                    if (row.id == "google") row.copy(googleSync = sources) else row
                }
                _status.value = "Saved Google sources"
            }.onFailure { _status.value = it.message }
        }
    }

    private fun syncIntegrationSettings(rows: List<IntegrationRow>) {
        val jira = rows.firstOrNull { it.id == "jira" }
        _jiraSelection.value = jira?.jiraProjects?.map { it.key }?.toSet() ?: emptySet()
        syncGithubSelection(rows)
        syncSlackSelection(rows)
        val google = rows.firstOrNull { it.id == "google" }
        _googleSources.value = google?.googleSync ?: GoogleSyncSources.DEFAULT
        loadImapDraftFromStore()
    }

    private fun syncSlackSelection(rows: List<IntegrationRow>) {
        val slack = rows.firstOrNull { it.id == "slack" }
        val saved = slack?.slackChannels ?: emptyList()
        // Nothing saved yet: select every available channel
        _slackSelection.value =
            if (saved.isEmpty()) _slackAvailableChannels.value.map { it.id }.toSet()
            else saved.map { it.id }.toSet()
    }

    private fun syncGithubSelection(rows: List<IntegrationRow>) {
        val github = rows.firstOrNull { it.id == "github" }
        val saved = github?.githubRepos ?: emptyList()
        // Nothing saved yet: select every available repository
        _githubSelection.value =
            if (saved.isEmpty()) _githubAvailableRepos.value.map { it.fullName }.toSet()
            else saved.map { it.fullName }.toSet()
    }

}
