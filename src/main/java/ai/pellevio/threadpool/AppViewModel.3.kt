package ai.pellevio.threadpool

import ai.pellevio.threadpool.api.RegisteredDevice
import ai.pellevio.threadpool.api.SpaceInfo
import ai.pellevio.threadpool.ask.AskConversation
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.billing.BillingInfo
import ai.pellevio.threadpool.feed.FeedTopic
import ai.pellevio.threadpool.github.GithubAPIClient
import ai.pellevio.threadpool.google.EmailSkipSender
import ai.pellevio.threadpool.google.GoogleSyncSources
import ai.pellevio.threadpool.imap.ImapConnectionSettings
import ai.pellevio.threadpool.integrations.IntegrationRow
import ai.pellevio.threadpool.integrations.SlackChannelPick
import ai.pellevio.threadpool.jira.JiraAPIClient
import ai.pellevio.threadpool.meeting.MeetingCard
import ai.pellevio.threadpool.meeting.MeetingTranscriptEntry
import ai.pellevio.threadpool.people.PersonCatalogItem
import ai.pellevio.threadpool.people.PersonDetail
import ai.pellevio.threadpool.settings.DeviceCapabilities
import ai.pellevio.threadpool.topics.TopicCatalogItem
import ai.pellevio.threadpool.topics.TopicDetail
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// This file holds one section of AppViewModel: the state flows and their accessors,
// the permission request hooks, the FCM token handling, and the email one-time-code
// sign-in flow. Members declared in other sections that this part relies on:
//   private var pendingFcmToken: String
//   val auth: SupabaseAuthClient
//   val _status: MutableStateFlow<String>
//   private val _fcmToken: MutableStateFlow<String>
//   val appSettings: StateFlow<AppSettings>
//   val debugLog: StateFlow<SyncDebugLog>
//   val draftAiKind: StateFlow<AiProviderKind>
//   val draftApiKey: StateFlow<String>
//   val aiStatusMessage: StateFlow<String>
//   private suspend fun uploadPushTokenIfReady()
//   private suspend fun bootstrap()
//   private fun persistSession(session: AuthSession)
class AppViewModel(application: Application) : AndroidViewModel(application) {
    // Read-only views of the UI state; assigned during construction.
    val session: StateFlow<AuthSession?>
    val deviceId: StateFlow<String>
    val status: StateFlow<String>
    val waitingForSibling: StateFlow<Boolean>
    val newRecoverySecret: StateFlow<String>
    val fcmToken: StateFlow<String>
    val lastWakeKind: StateFlow<String>
    val indexEntryCount: StateFlow<Int>
    val feedTopics: StateFlow<List<FeedTopic>>
    val catalogTopics: StateFlow<List<TopicCatalogItem>>
    val catalogFilter: StateFlow<String>
    val catalogSearch: StateFlow<String>
    val catalogHasMore: StateFlow<Boolean>
    val catalogTotal: StateFlow<Int>
    val catalogLoadingMore: StateFlow<Boolean>
    val selectedTopic: StateFlow<TopicDetail?>
    val mergeOpen: StateFlow<Boolean>
    val mergeOthers: StateFlow<List<TopicCatalogItem>>
    val mergeTargetId: StateFlow<String?>
    val mergeMessage: StateFlow<String>
    val reviveOnActivity: StateFlow<Boolean>
    val topicHistoryRunning: StateFlow<Boolean>
    val historyLog: StateFlow<List<String>>
    val askConversations: StateFlow<List<AskConversation>>
    val askSelectedId: StateFlow<String?>
    val askInspectorMessageId: StateFlow<String?>
    val askLoading: StateFlow<Boolean>
    val askError: StateFlow<String>
    val people: StateFlow<List<PersonCatalogItem>>
    val peopleFilter: StateFlow<String>
    val peopleSearch: StateFlow<String>
    val peopleTotal: StateFlow<Int>
    val selectedPerson: StateFlow<PersonDetail?>
    val spaces: StateFlow<List<SpaceInfo>>
    val activeSpaceId: StateFlow<String?>
    val newSpaceName: StateFlow<String>
    val e2eeDevices: StateFlow<List<RegisteredDevice>>
    val e2eeBusy: StateFlow<Boolean>
    val recoveryInput: StateFlow<String>
    val deviceCaps: StateFlow<DeviceCapabilities>
    val prebriefLoading: StateFlow<Boolean>
    val prebriefText: StateFlow<String>
    val prebriefError: StateFlow<String>
    val meetingCalendarStatus: StateFlow<String>
    val slackSyncing: StateFlow<Boolean>
    val slackSyncMessage: StateFlow<String>
    val slackSyncFailed: StateFlow<Boolean>
    val githubSyncing: StateFlow<Boolean>
    val githubSyncMessage: StateFlow<String>
    val githubSyncFailed: StateFlow<Boolean>
    val jiraSyncing: StateFlow<Boolean>
    val jiraSyncMessage: StateFlow<String>
    val jiraSyncFailed: StateFlow<Boolean>
    val googleSyncing: StateFlow<Boolean>
    val googleSyncMessage: StateFlow<String>
    val googleSyncFailed: StateFlow<Boolean>
    val imapSyncing: StateFlow<Boolean>
    val imapSyncMessage: StateFlow<String>
    val imapSyncFailed: StateFlow<Boolean>
    val imapDraft: StateFlow<ImapConnectionSettings>
    val imapPassword: StateFlow<String>
    val imapEditing: StateFlow<Boolean>
    val imapStatusMessage: StateFlow<String>
    val integrations: StateFlow<List<IntegrationRow>>
    val settingsEmailSkips: StateFlow<List<EmailSkipSender>>
    val jiraAvailableProjects: StateFlow<List<JiraAPIClient.JiraProjectRef>>
    val jiraSelection: StateFlow<Set<String>>
    val githubAvailableRepos: StateFlow<List<GithubAPIClient.RepoRef>>
    val githubSelection: StateFlow<Set<String>>
    val slackAvailableChannels: StateFlow<List<SlackChannelPick>>
    val slackSelection: StateFlow<Set<String>>
    val googleSources: StateFlow<GoogleSyncSources>
    val companionSessionId: StateFlow<String?>
    val companionCards: StateFlow<List<MeetingCard>>
    val companionListening: StateFlow<Boolean>
    val captureListening: StateFlow<Boolean>
    val captureTranscript: StateFlow<List<String>>
    val captureStatus: StateFlow<String>
    val captureEntries: StateFlow<List<MeetingTranscriptEntry>>
    val speakerMap: StateFlow<Map<String, String>>
    val speakerDrafts: StateFlow<Map<String, String>>
    val skipSpeakerConfirm: StateFlow<Boolean>
    val closeOutStatus: StateFlow<String>

    // Permission request hooks supplied by the hosting activity.
    var requestMicPermission: (() -> Unit)? = null
    var requestCalendarPermission: (() -> Unit)? = null

    val companionError: StateFlow<String>
    val billing: StateFlow<BillingInfo?>
    val billingLoaded: StateFlow<Boolean>

    fun setFcmToken(token: String) {
        _fcmToken.value = token
        pendingFcmToken = token
        viewModelScope.launch { uploadPushTokenIfReady() }
    }

    suspend fun sendOtp(email: String) {
        auth.sendOtp(email)
        _status.value = "Check your email for a sign-in code."
    }

    suspend fun verifyOtp(
        email: String,
        code: String,
    ) {
        val next = auth.verifyOtp(email, code)
        persistSession(next)
        _status.value = "Signed in as ${next.email ?: email}"
        bootstrap()
    }
}
