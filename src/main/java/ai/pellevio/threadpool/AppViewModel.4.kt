package ai.pellevio.threadpool

import ai.pellevio.threadpool.ai.AiProviderKind
import ai.pellevio.threadpool.api.RegisteredDevice
import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.ask.AskConversation
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.FirebaseAuthBridge
import ai.pellevio.threadpool.auth.SessionStore
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.billing.BillingInfo
import ai.pellevio.threadpool.e2ee.E2EEService
import ai.pellevio.threadpool.feed.FeedTopic
import ai.pellevio.threadpool.github.GithubAPIClient
import ai.pellevio.threadpool.google.GoogleSyncSources
import ai.pellevio.threadpool.imap.ImapConnectionSettings
import ai.pellevio.threadpool.integrations.IntegrationRow
import ai.pellevio.threadpool.integrations.SlackChannelPick
import ai.pellevio.threadpool.jira.JiraAPIClient
import ai.pellevio.threadpool.people.PersonCatalogItem
import ai.pellevio.threadpool.people.PersonDetail
import ai.pellevio.threadpool.settings.AppSettings
import ai.pellevio.threadpool.settings.AppSpaceStore
import ai.pellevio.threadpool.sync.BackgroundSyncScheduler
import ai.pellevio.threadpool.topics.TopicCatalogItem
import ai.pellevio.threadpool.topics.TopicDetail
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val auth = SupabaseAuthClient()

    // State flows are initialized in the class's init block.
    internal val _session: MutableStateFlow<AuthSession?>
    private val _deviceId: MutableStateFlow<String?>
    internal val _status: MutableStateFlow<String?>
    internal val _waitingForSibling: MutableStateFlow<Boolean>
    private val _newRecoverySecret: MutableStateFlow<String?>
    private val _indexEntryCount: MutableStateFlow<Int>
    private val _feedTopics: MutableStateFlow<List<FeedTopic>>
    private val _catalogTopics: MutableStateFlow<List<TopicCatalogItem>>
    private val _selectedTopic: MutableStateFlow<TopicDetail?>
    private val _askConversations: MutableStateFlow<List<AskConversation>>
    private val _askSelectedId: MutableStateFlow<String?>
    private val _askInspectorMessageId: MutableStateFlow<String?>
    private val _askError: MutableStateFlow<String?>
    private val _people: MutableStateFlow<List<PersonCatalogItem>>
    private val _selectedPerson: MutableStateFlow<PersonDetail?>
    private val _e2eeDevices: MutableStateFlow<List<RegisteredDevice>>
    private val _e2eeBusy: MutableStateFlow<Boolean>
    private val _recoveryInput: MutableStateFlow<String>
    private val _imapSyncMessage: MutableStateFlow<String?>
    private val _imapDraft: MutableStateFlow<ImapConnectionSettings>
    private val _imapPassword: MutableStateFlow<String>
    private val _imapStatusMessage: MutableStateFlow<String?>
    internal val _integrations: MutableStateFlow<List<IntegrationRow>>
    private val _jiraAvailableProjects: MutableStateFlow<List<JiraAPIClient.JiraProjectRef>>
    private val _jiraSelection: MutableStateFlow<Set<String>>
    private val _githubAvailableRepos: MutableStateFlow<List<GithubAPIClient.RepoRef>>
    private val _githubSelection: MutableStateFlow<Set<String>>
    private val _slackAvailableChannels: MutableStateFlow<List<SlackChannelPick>>
    private val _slackSelection: MutableStateFlow<Set<String>>
    private val _googleSources: MutableStateFlow<GoogleSyncSources>
    private val _billing: MutableStateFlow<BillingInfo>
    private val _billingLoaded: MutableStateFlow<Boolean>
    private val _appSettings: MutableStateFlow<AppSettings>
    private val _draftAiKind: MutableStateFlow<AiProviderKind>
    private val _draftApiKey: MutableStateFlow<String>
    private val _aiStatusMessage: MutableStateFlow<String?>
    internal var spaceIds: List<String>

    suspend fun signInWithGoogleIdToken(googleIdToken: String) {
        val session = FirebaseAuthBridge.signInWithGoogleIdToken(auth, googleIdToken)
        persistSession(session)
        _status.value = "Signed in as ${session.email ?: "Google"}"
        bootstrap()
    }

    private var feedPollJob: Job? = null
    private var indexSyncJob: Job? = null
    private var siblingPollJob: Job? = null

    fun signOut() {
        siblingPollJob?.cancel()
        indexSyncJob?.cancel()
        feedPollJob?.cancel()
        val current = _session.value
        if (current != null) {
            viewModelScope.launch {
                auth.signOut(current.accessToken)
            }
        }
        SessionStore.clear(getApplication())
        AppSpaceStore.clear(getApplication())
        // Stop periodic background sync so the next signed-in user does
        // not inherit the previous user's recurring sync.
        BackgroundSyncScheduler.cancelPeriodic(getApplication())
        _session.value = null
        _deviceId.value = null
        _waitingForSibling.value = false
        _newRecoverySecret.value = null
        _indexEntryCount.value = 0
        _feedTopics.value = emptyList()
        _catalogTopics.value = emptyList()
        _selectedTopic.value = null
        _askConversations.value = emptyList()
        _askSelectedId.value = null
        _askInspectorMessageId.value = null
        _askError.value = null
        _people.value = emptyList()
        _selectedPerson.value = null
        _integrations.value = emptyList()
        _jiraAvailableProjects.value = emptyList()
        _jiraSelection.value = emptySet()
        _githubAvailableRepos.value = emptyList()
        _githubSelection.value = emptySet()
        _slackAvailableChannels.value = emptyList()
        _slackSelection.value = emptySet()
        _googleSources.value = GoogleSyncSources.DEFAULT
        _imapDraft.value = ImapConnectionSettings.fastmailPreset
        _imapPassword.value = ""
        _imapStatusMessage.value = null
        _imapSyncMessage.value = null
        _billing.value = BillingInfo()
        _billingLoaded.value = false
        _appSettings.value = AppSettings.load(getApplication())
        _draftAiKind.value = _appSettings.value.kind()
        _draftApiKey.value = ""
        _aiStatusMessage.value = null
        _status.value = "Signed out"
    }

    suspend fun importRecovery(secret: String) {
        val session = validSession()
        _e2eeBusy.value = true
        try {
            val result = E2EEService.importFromRecovery(
                getApplication(), auth, session, secret, spaceIds,
            )
            applyBootstrap(result)
            _status.value = "Recovery import succeeded"
            refreshE2EEDevices()
        } finally {
            _e2eeBusy.value = false
        }
    }

    fun updateRecoveryInput(value: String) {
        _recoveryInput.value = value
    }

    fun refreshE2EEDevices() {
        viewModelScope.launch {
            try {
                val session = validSession()
                _e2eeDevices.value = ThreadPoolAPI.listDevices(auth, session)
            } catch (error: Throwable) {
                _status.value = error.message
            }
        }
    }

}
