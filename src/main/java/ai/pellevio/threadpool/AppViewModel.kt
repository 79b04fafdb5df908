package ai.pellevio.threadpool

import ai.pellevio.threadpool.ai.AiProviderKind
import ai.pellevio.threadpool.api.RegisteredDevice
import ai.pellevio.threadpool.api.SpaceInfo
import ai.pellevio.threadpool.ask.AskConversation
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.billing.BillingInfo
import ai.pellevio.threadpool.feed.FeedTopic
import ai.pellevio.threadpool.github.GithubAPIClient
import ai.pellevio.threadpool.google.EmailSkipSender
import ai.pellevio.threadpool.google.GoogleSyncSources
import ai.pellevio.threadpool.imap.ImapConnectionSettings
import ai.pellevio.threadpool.index.TopicIndexSyncService
import ai.pellevio.threadpool.integrations.IntegrationRow
import ai.pellevio.threadpool.integrations.SlackChannelPick
import ai.pellevio.threadpool.jira.JiraAPIClient
import ai.pellevio.threadpool.meeting.MeetingCaptureService
import ai.pellevio.threadpool.meeting.MeetingCard
import ai.pellevio.threadpool.meeting.MeetingTranscriptEntry
import ai.pellevio.threadpool.meeting.OnDeviceAudioAdapter
import ai.pellevio.threadpool.people.PersonCatalogItem
import ai.pellevio.threadpool.people.PersonDetail
import ai.pellevio.threadpool.settings.AppSettings
import ai.pellevio.threadpool.settings.DeviceCapabilities
import ai.pellevio.threadpool.settings.SyncDebugLog
import ai.pellevio.threadpool.topics.TopicCatalogItem
import ai.pellevio.threadpool.topics.TopicDetail
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Holds the view model's job handles, pending callbacks and the state flows
// that the screens observe for auth, catalogs, people, spaces, sync and billing.
class AppViewModel(application: Application) : AndroidViewModel(application) {

    internal val auth = SupabaseAuthClient()

    private lateinit var _session: MutableStateFlow<AuthSession?>
    lateinit var session: StateFlow<AuthSession?>; private set
    private lateinit var _deviceId             : MutableStateFlow<String>
    private lateinit var deviceId              : StateFlow<String>
    private lateinit var _status                : MutableStateFlow<String>
    private lateinit var status                : StateFlow<String>
    private lateinit var _waitingForSibling    : MutableStateFlow<Boolean>
    private lateinit var waitingForSibling     : StateFlow<Boolean>
    private lateinit var _newRecoverySecret    : MutableStateFlow<String?>
    private lateinit var newRecoverySecret     : StateFlow<String?>
    private lateinit var _fcmToken             : MutableStateFlow<String?>
    private lateinit var fcmToken              : StateFlow<String?>
    private lateinit var _lastWakeKind         : MutableStateFlow<String?>
    private lateinit var lastWakeKind          : StateFlow<String?>
    private lateinit var _indexEntryCount      : MutableStateFlow<Int>
    private lateinit var indexEntryCount       : StateFlow<Int>
    private lateinit var _feedTopics           : MutableStateFlow<List<FeedTopic>>
    private lateinit var feedTopics            : StateFlow<List<FeedTopic>>
    private lateinit var _catalogTopics        : MutableStateFlow<List<TopicCatalogItem>>
    private lateinit var catalogTopics         : StateFlow<List<TopicCatalogItem>>
    private lateinit var _catalogFilter        : MutableStateFlow<String>
    private lateinit var catalogFilter         : StateFlow<String>
    private lateinit var _catalogSearch        : MutableStateFlow<String>
    private lateinit var catalogSearch         : StateFlow<String>
    private lateinit var _catalogHasMore       : MutableStateFlow<Boolean>
    private lateinit var catalogHasMore       : StateFlow<Boolean>
    private lateinit var _catalogTotal         : MutableStateFlow<Int>
    private lateinit var catalogTotal          : StateFlow<Int>
    private lateinit var _catalogLoadingMore   : MutableStateFlow<Boolean>
    private lateinit var catalogLoadingMore    : StateFlow<Boolean>
    private val catalogPageSize = 10
    private lateinit var _selectedTopic        : MutableStateFlow<TopicDetail?>
    private lateinit var selectedTopic         : StateFlow<TopicDetail?>
    private lateinit var _mergeOpen            : MutableStateFlow<Boolean>
    private lateinit var mergeOpen             : StateFlow<Boolean>
    private lateinit var _mergeOthers          : MutableStateFlow<List<TopicCatalogItem>>
    private lateinit var mergeOthers           : StateFlow<List<TopicCatalogItem>>
    private lateinit var _mergeTargetId        : MutableStateFlow<String>
    private lateinit var mergeTargetId         : StateFlow<String>
    private lateinit var _mergeMessage         : MutableStateFlow<String?>
    private lateinit var mergeMessage          : StateFlow<String?>
    // Switch for activity-driven topic revival.
    private lateinit var _reviveOnActivity    : MutableStateFlow<Boolean>
    private lateinit var reviveOnActivity     : StateFlow<Boolean>
    private lateinit var _topicHistoryRunning      : MutableStateFlow<Boolean>
    private lateinit var topicHistoryRunning       : StateFlow<Boolean>
    private lateinit var _historyLog               : MutableStateFlow<List<String>>
    private lateinit var historyLog                : StateFlow<List<String>>
    // --- Ask ----------------------------------------------------------------
    private lateinit var _askConversations   : MutableStateFlow<List<AskConversation>>
    private lateinit var askConversations    : StateFlow<List<AskConversation>>
    private lateinit var _askSelectedId      : MutableStateFlow<String?>
    private lateinit var askSelectedId       : StateFlow<String?>
    private lateinit var _askInspectorMessageId : MutableStateFlow<String?>
    private lateinit var askInspectorMessageId  : StateFlow<String?>
    private lateinit var _askLoading         : MutableStateFlow<Boolean>
    private lateinit var askLoading          : StateFlow<Boolean>
    private lateinit var _askError           : MutableStateFlow<String?>
    private lateinit var askError            : StateFlow<String?>
    // --- People tab ---------------------------------------------------------
    private lateinit var _people         : MutableStateFlow<List<PersonCatalogItem>>
    private lateinit var people          : StateFlow<List<PersonCatalogItem>>
    private lateinit var _peopleFilter   : MutableStateFlow<String>
    private lateinit var peopleFilter    : StateFlow<String>
    private lateinit var _peopleSearch   : MutableStateFlow<String>
    private lateinit var peopleSearch    : StateFlow<String>
    private lateinit var _peopleTotal    : MutableStateFlow<Int>
    private lateinit var peopleTotal     : StateFlow<Int>
    private lateinit var _selectedPerson : MutableStateFlow<PersonDetail?>
    private lateinit var selectedPerson  : StateFlow<PersonDetail?>

    // --- Shared spaces ------------------------------------------------------
    private lateinit var _spaces         : MutableStateFlow<List<SpaceInfo>>
    private lateinit var spaces          : StateFlow<List<SpaceInfo>>
    private lateinit var _activeSpaceId  : MutableStateFlow<String?>
    private lateinit var activeSpaceId   : StateFlow<String?>
    private lateinit var _newSpaceName   : MutableStateFlow<String>
    private lateinit var newSpaceName    : StateFlow<String>

    // --- E2EE devices -------------------------------------------------------
    private lateinit var _e2eeDevices      : MutableStateFlow<List<RegisteredDevice>>
    private lateinit var e2eeDevices       : StateFlow<List<RegisteredDevice>>
    private lateinit var _e2eeBusy         : MutableStateFlow<Boolean>
    private lateinit var e2eeBusy          : StateFlow<Boolean>
    private lateinit var _recoveryInput    : MutableStateFlow<String>
    private lateinit var recoveryInput     : StateFlow<String>

    // --- Device capabilities ------------------------------------------------
    private lateinit var _deviceCaps : MutableStateFlow<DeviceCapabilities?>
    private lateinit var deviceCaps : StateFlow<DeviceCapabilities?>

    // --- Active pre-brief ---------------------------------------------------
    private lateinit var _prebriefLoading : MutableStateFlow<Boolean>
    private lateinit var prebriefLoading : StateFlow<Boolean>
    private lateinit var _prebriefText    : MutableStateFlow<String?>
    private lateinit var prebriefText     : StateFlow<String?>
    private lateinit var _prebriefError   : MutableStateFlow<String?>
    private lateinit var prebriefError    : StateFlow<String?>

    // --- Meeting Companion device-calendar permission status ------------------
    private lateinit var _meetingCalendarStatus : MutableStateFlow<String?>
    private lateinit var meetingCalendarStatus  : StateFlow<String?>

    // --- Integrations tab --------------------------------------------------
    private lateinit var _slackSyncing   : MutableStateFlow<Boolean>
    private lateinit var slackSyncing    : StateFlow<Boolean>
    private lateinit var _slackSyncMessage: MutableStateFlow<String?>
    private lateinit var slackSyncMessage : StateFlow<String?>
    private lateinit var _slackSyncFailed : MutableStateFlow<Boolean>
    private lateinit var slackSyncFailed  : StateFlow<Boolean>
    private lateinit var _githubSyncing   : MutableStateFlow<Boolean>
    private lateinit var githubSyncing    : StateFlow<Boolean>
    private lateinit var _githubSyncMessage: MutableStateFlow<String?>
    private lateinit var githubSyncMessage : StateFlow<String?>
    private lateinit var _githubSyncFailed : MutableStateFlow<Boolean>
    private lateinit var githubSyncFailed  : StateFlow<Boolean>
    private lateinit var _jiraSyncing   : MutableStateFlow<Boolean>
    private lateinit var jiraSyncing    : StateFlow<Boolean>
    private lateinit var _jiraSyncMessage: MutableStateFlow<String?>
    private lateinit var jiraSyncMessage : StateFlow<String?>
    private lateinit var _jiraSyncFailed : MutableStateFlow<Boolean>
    private lateinit var jiraSyncFailed  : StateFlow<Boolean>
    private lateinit var _googleSyncing   : MutableStateFlow<Boolean>
    private lateinit var googleSyncing    : StateFlow<Boolean>
    private lateinit var _googleSyncMessage: MutableStateFlow<String?>
    private lateinit var googleSyncMessage : StateFlow<String?>
    private lateinit var _googleSyncFailed : MutableStateFlow<Boolean>
    private lateinit var googleSyncFailed  : StateFlow<Boolean>
    private lateinit var _imapSyncing      : MutableStateFlow<Boolean>
    private lateinit var imapSyncing       : StateFlow<Boolean>
    private lateinit var _imapSyncMessage  : MutableStateFlow<String?>
    private lateinit var imapSyncMessage   : StateFlow<String?>
    private lateinit var _imapSyncFailed   : MutableStateFlow<Boolean>
    private lateinit var imapSyncFailed    : StateFlow<Boolean>
    private lateinit var _imapDraft          : MutableStateFlow<ImapConnectionSettings>
    private lateinit var imapDraft           : StateFlow<ImapConnectionSettings>
    private lateinit var _imapPassword       : MutableStateFlow<String>
    private lateinit var imapPassword        : StateFlow<String>
    private lateinit var _imapEditing        : MutableStateFlow<Boolean>
    private lateinit var imapEditing         : StateFlow<Boolean>
    private lateinit var _imapStatusMessage  : MutableStateFlow<String?>
    private lateinit var imapStatusMessage   : StateFlow<String?>
    private lateinit var _integrations : MutableStateFlow<List<IntegrationRow>?>
    private lateinit var integrations  : StateFlow<List<IntegrationRow>?>

    private lateinit var _settingsEmailSkips: MutableStateFlow<List<EmailSkipSender>>
    private lateinit var settingsEmailSkips : StateFlow<List<EmailSkipSender>>
    private lateinit var _jiraAvailableProjects: MutableStateFlow<List<JiraAPIClient.JiraProjectRef>>
    private lateinit var jiraAvailableProjects: StateFlow<List<JiraAPIClient.JiraProjectRef>>
    // Scoped Jira sync: selected project keys.
    private lateinit var _jiraSelection          : MutableStateFlow<Set<String>>
    private lateinit var jiraSelection           : StateFlow<Set<String>>

    // Scoped GitHub sync: available repos and the selected repo names.
    private lateinit var _githubAvailableRepos   : MutableStateFlow<List<GithubAPIClient.RepoRef>>
    private lateinit var githubAvailableRepos    : StateFlow<List<GithubAPIClient.RepoRef>>
    private lateinit var _githubSelection        : MutableStateFlow<Set<String>>
    private lateinit var githubSelection         : StateFlow<Set<String>>

    // Scoped Slack sync: available channels and the selected channel ids.
    private lateinit var _slackAvailableChannels : MutableStateFlow<List<SlackChannelPick>>
    private lateinit var slackAvailableChannels  : StateFlow<List<SlackChannelPick>>
    private lateinit var _slackSelection         : MutableStateFlow<Set<String>>
    private lateinit var slackSelection          : StateFlow<Set<String>>

    // Scoped Google sync: which Workspace sources are pulled.
    private lateinit var _googleSources          : MutableStateFlow<GoogleSyncSources>
    private lateinit var googleSources           : StateFlow<GoogleSyncSources>

    // --- Meeting Companion --------------------------------------------------
    private lateinit var _companionSessionId  : MutableStateFlow<String?>
    private lateinit var companionSessionId   : StateFlow<String?>
    private lateinit var _companionCards      : MutableStateFlow<List<MeetingCard>>
    private lateinit var companionCards       : StateFlow<List<MeetingCard>>
    private lateinit var _companionListening  : MutableStateFlow<Boolean>
    private lateinit var companionListening   : StateFlow<Boolean>

    // Meeting Capture: on-device STT + the capture lifecycle.
    private lateinit var meetingCapture       : MeetingCaptureService
    private lateinit var audioAdapter         : OnDeviceAudioAdapter
    private lateinit var _captureListening    : MutableStateFlow<Boolean>
    private lateinit var captureListening     : StateFlow<Boolean>
    private lateinit var _captureTranscript   : MutableStateFlow<List<String>>
    private lateinit var captureTranscript    : StateFlow<List<String>>
    private lateinit var _captureStatus       : MutableStateFlow<String?>
    private lateinit var captureStatus        : StateFlow<String?>
    private lateinit var _captureEntries    : MutableStateFlow<List<MeetingTranscriptEntry>>
    private lateinit var captureEntries   : StateFlow<List<MeetingTranscriptEntry>>
    private lateinit var _speakerMap          : MutableStateFlow<Map<String, String?>>
    private lateinit var speakerMap           : StateFlow<Map<String, String?>>
    // Per-speaker name the user is composing before confirming it.
    private lateinit var _speakerDrafts       : MutableStateFlow<Map<String, String>>
    private lateinit var speakerDrafts        : StateFlow<Map<String, String>>
    private lateinit var _skipSpeakerConfirm  : MutableStateFlow<Boolean>
    private lateinit var skipSpeakerConfirm   : StateFlow<Boolean>
    private lateinit var _closeOutStatus      : MutableStateFlow<String?>
    private lateinit var closeOutStatus       : StateFlow<String?>
    private lateinit var _companionError      : MutableStateFlow<String?>
    private lateinit var companionError       : StateFlow<String?>

    // --- Billing -----------------------------------------------------------
    private lateinit var _billing        : MutableStateFlow<BillingInfo?>
    private lateinit var billing         : StateFlow<BillingInfo?>
    private lateinit var _billingLoaded  : MutableStateFlow<Boolean>
    private lateinit var billingLoaded   : StateFlow<Boolean>

    // --- Data-Sources tab --------------------------------------------------
    private lateinit var _appSettings  : MutableStateFlow<AppSettings?>
    private lateinit var appSettings   : StateFlow<AppSettings?>
    private lateinit var _debugLog     : MutableStateFlow<SyncDebugLog>
    private lateinit var debugLog      : StateFlow<SyncDebugLog>

    // --- Settings > AI & Capabilities --------------------------------------
    // Draft edits held in the view model until the user saves them.
    private lateinit var _draftAiKind    : MutableStateFlow<AiProviderKind>
    private lateinit var draftAiKind     : StateFlow<AiProviderKind>
    private lateinit var _draftApiKey    : MutableStateFlow<String>
    private lateinit var draftApiKey     : StateFlow<String>
    private lateinit var _aiStatusMessage: MutableStateFlow<String?>
    private lateinit var aiStatusMessage : StateFlow<String?>

    // --- UI chrome state ---------------------------------------------------
    lateinit var spaceIds: List<String>

    private var companionPollJob: Job? = null
    private var indexSyncJob: Job? = null
    private lateinit var indexSync: TopicIndexSyncService

    // ---- Topic catalog search ----
    private var catalogSearchJob: Job? = null

    // ---- People tab search ----
    private var peopleSearchJob: Job? = null
    private var feedPollJob: Job? = null
    private var siblingPollJob: Job? = null
    private var pendingFcmToken: String? = null
    private var sttPollJob: Job? = null
    private var pendingMeetingCapture = false

    // Runtime permission request callbacks.
    private var requestMicPermission: (() -> Unit)? = null
    private var requestCalendarPermission: (() -> Unit)? = null
    // Pending consumer for a calendar pick result.
    private var pendingCalendarFill: ((String) -> Unit)? = null
}
