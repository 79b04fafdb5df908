package ai.pellevio.threadpool

import ai.pellevio.threadpool.ai.AiKeyStore
import ai.pellevio.threadpool.ai.AiProvider
import ai.pellevio.threadpool.ai.AiProviderKind
import ai.pellevio.threadpool.ai.AiProviderResolver
import ai.pellevio.threadpool.ai.AskJudgeTurn
import ai.pellevio.threadpool.ai.AskMemory
import ai.pellevio.threadpool.api.FinalizeTopicResult
import ai.pellevio.threadpool.api.RegisteredDevice
import ai.pellevio.threadpool.api.SpaceInfo
import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.api.ThreadPoolAPIIngest
import ai.pellevio.threadpool.api.VertexClient
import ai.pellevio.threadpool.ask.AskChatAction
import ai.pellevio.threadpool.ask.AskChatCitation
import ai.pellevio.threadpool.ask.AskChatMessage
import ai.pellevio.threadpool.ask.AskChatStore
import ai.pellevio.threadpool.ask.AskChatTopicRef
import ai.pellevio.threadpool.ask.AskConversation
import ai.pellevio.threadpool.ask.AskService
import ai.pellevio.threadpool.ask.toAskChatActions
import ai.pellevio.threadpool.ask.toAskChatCitations
import ai.pellevio.threadpool.ask.toAskChatTopics
import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.FirebaseAuthBridge
import ai.pellevio.threadpool.auth.SessionStore
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.billing.BillingInfo
import ai.pellevio.threadpool.billing.BillingReturn
import ai.pellevio.threadpool.billing.BillingService
import ai.pellevio.threadpool.crypto.SpaceKeyStore
import ai.pellevio.threadpool.crypto.ThreadPoolCrypto
import ai.pellevio.threadpool.e2ee.E2EEService
import ai.pellevio.threadpool.feed.FeedBuckets
import ai.pellevio.threadpool.feed.FeedTopic
import ai.pellevio.threadpool.feed.TopicFeedService
import ai.pellevio.threadpool.feed.bucketFeedItems
import ai.pellevio.threadpool.github.GithubAPIClient
import ai.pellevio.threadpool.google.EmailSenderSkipStore
import ai.pellevio.threadpool.google.EmailSkipSender
import ai.pellevio.threadpool.google.GoogleSyncSources
import ai.pellevio.threadpool.imap.ImapConnectionSettings
import ai.pellevio.threadpool.imap.ImapIngestLocal
import ai.pellevio.threadpool.imap.ImapPasswordStore
import ai.pellevio.threadpool.imap.ImapSettingsStore
import ai.pellevio.threadpool.index.TopicIndexDatabase
import ai.pellevio.threadpool.index.TopicIndexSyncService
import ai.pellevio.threadpool.ingest.BackgroundVendorIngestService
import ai.pellevio.threadpool.ingest.GitHubIngestService
import ai.pellevio.threadpool.ingest.GoogleIngestService
import ai.pellevio.threadpool.ingest.ImapIngestService
import ai.pellevio.threadpool.ingest.JiraIngestService
import ai.pellevio.threadpool.ingest.SlackIngestService
import ai.pellevio.threadpool.integrations.IntegrationRow
import ai.pellevio.threadpool.integrations.IntegrationsService
import ai.pellevio.threadpool.integrations.OAuthCredentialStore
import ai.pellevio.threadpool.integrations.SlackChannelPick
import ai.pellevio.threadpool.jira.JiraAPIClient
import ai.pellevio.threadpool.meeting.MeetingAndroidPermissions
import ai.pellevio.threadpool.meeting.MeetingCalendarContext
import ai.pellevio.threadpool.meeting.MeetingCalendarReader
import ai.pellevio.threadpool.meeting.MeetingCaptureService
import ai.pellevio.threadpool.meeting.MeetingCard
import ai.pellevio.threadpool.meeting.MeetingCloseout
import ai.pellevio.threadpool.meeting.MeetingCloseoutService
import ai.pellevio.threadpool.meeting.MeetingPrebriefService
import ai.pellevio.threadpool.meeting.MeetingSessionService
import ai.pellevio.threadpool.meeting.MeetingSpeakerMap
import ai.pellevio.threadpool.meeting.MeetingSttBridge
import ai.pellevio.threadpool.meeting.MeetingTranscriptEntry
import ai.pellevio.threadpool.meeting.OnDeviceAudioAdapter
import ai.pellevio.threadpool.people.PeopleService
import ai.pellevio.threadpool.people.PersonCatalogItem
import ai.pellevio.threadpool.people.PersonDetail
import ai.pellevio.threadpool.settings.AppSettings
import ai.pellevio.threadpool.settings.AppSpaceStore
import ai.pellevio.threadpool.settings.DebugStore
import ai.pellevio.threadpool.settings.DeviceCapabilities
import ai.pellevio.threadpool.settings.IngestDebug
import ai.pellevio.threadpool.slack.SlackAPIClient
import ai.pellevio.threadpool.spaces.SpaceOnboarding
import ai.pellevio.threadpool.sync.BackgroundSyncRunner
import ai.pellevio.threadpool.sync.BackgroundSyncScheduler
import ai.pellevio.threadpool.topics.TopicCatalogItem
import ai.pellevio.threadpool.topics.TopicCatalogService
import ai.pellevio.threadpool.topics.TopicDetail
import ai.pellevio.threadpool.topics.TopicHistoryRunner
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// Holds the view model's job handles, pending callbacks and the state flows
// that the screens observe for auth, catalogs, people, spaces, sync and billing.
class AppViewModel(application: Application) : AndroidViewModel(application) {

    internal val auth = SupabaseAuthClient()

    // ── Topic index sync ───────────────────────────────────────────────────
    private val indexSync = TopicIndexSyncService(application)

    // ── Auth session ───────────────────────────────────────────────────────
    internal val _session = MutableStateFlow(SessionStore.load(application))
    val session: StateFlow<AuthSession?> = _session.asStateFlow()

    private val _deviceId = MutableStateFlow<String?>(null)
    val deviceId: StateFlow<String?> = _deviceId.asStateFlow()

    // Transient status line; null when nothing is shown.
    internal val _status = MutableStateFlow<String?>(null)
    val status: StateFlow<String?> = _status.asStateFlow()

    // True while waiting for a sibling device.
    internal val _waitingForSibling = MutableStateFlow(false)
    val waitingForSibling: StateFlow<Boolean> = _waitingForSibling.asStateFlow()

    // A newly created recovery secret for the UI to show; null otherwise.
    private val _newRecoverySecret = MutableStateFlow<String?>(null)
    val newRecoverySecret: StateFlow<String?> = _newRecoverySecret.asStateFlow()

    // ── FCM ────────────────────────────────────────────────────────────────
    // `_lastWakeKind` holds the kind of the most recent wake-push received.
    private val _fcmToken = MutableStateFlow<String?>(null)
    val fcmToken: StateFlow<String?> = _fcmToken.asStateFlow()
    private val _lastWakeKind = MutableStateFlow<String?>(null)
    val lastWakeKind: StateFlow<String?> = _lastWakeKind.asStateFlow()

    private val _indexEntryCount = MutableStateFlow(0)
    val indexEntryCount: StateFlow<Int> = _indexEntryCount.asStateFlow()

    // ── Tier 1 feed ────────────────────────────────────────────────────────
    private val _feedTopics = MutableStateFlow<List<FeedTopic>>(emptyList())
    val feedTopics: StateFlow<List<FeedTopic>> = _feedTopics.asStateFlow()

    // ── Tier 2 ─────────────────────────────────────────────────────────────
    private val _catalogTopics = MutableStateFlow<List<TopicCatalogItem>>(emptyList())
    val catalogTopics: StateFlow<List<TopicCatalogItem>> = _catalogTopics.asStateFlow()
    // Catalog filter/search and paging state; the filter starts on
    // "following". `_catalogTotal` is the server's filter total, which can
    // exceed the number of topics loaded so far.
    private val _catalogFilter = MutableStateFlow("following")
    val catalogFilter: StateFlow<String> = _catalogFilter.asStateFlow()
    private val _catalogSearch = MutableStateFlow("")
    val catalogSearch: StateFlow<String> = _catalogSearch.asStateFlow()
    private val _catalogHasMore = MutableStateFlow(false)
    val catalogHasMore: StateFlow<Boolean> = _catalogHasMore.asStateFlow()
    private val _catalogTotal = MutableStateFlow(0)
    val catalogTotal: StateFlow<Int> = _catalogTotal.asStateFlow()
    private val _catalogLoadingMore = MutableStateFlow(false)
    val catalogLoadingMore: StateFlow<Boolean> = _catalogLoadingMore.asStateFlow()
    private val catalogPageSize = 20

    // The topic open in the detail view; null when none is open.
    private val _selectedTopic = MutableStateFlow<TopicDetail?>(null)
    val selectedTopic: StateFlow<TopicDetail?> = _selectedTopic.asStateFlow()

    // Merge picker state: `_mergeOpen` gates the overlay, `_mergeOthers`
    // holds the candidate topics, `_mergeTargetId` the chosen target and
    // `_mergeMessage` the inline status/error line.
    private val _mergeOpen = MutableStateFlow(false)
    val mergeOpen: StateFlow<Boolean> = _mergeOpen.asStateFlow()
    private val _mergeOthers = MutableStateFlow<List<TopicCatalogItem>>(emptyList())
    val mergeOthers: StateFlow<List<TopicCatalogItem>> = _mergeOthers.asStateFlow()
    private val _mergeTargetId = MutableStateFlow("")
    val mergeTargetId: StateFlow<String> = _mergeTargetId.asStateFlow()
    private val _mergeMessage = MutableStateFlow<String?>(null)
    val mergeMessage: StateFlow<String?> = _mergeMessage.asStateFlow()

    // Revive-on-activity preference, on by default.
    private val _reviveOnActivity = MutableStateFlow(true)
    val reviveOnActivity: StateFlow<Boolean> = _reviveOnActivity.asStateFlow()

    // Topic-history run flag and its log lines.
    private val _topicHistoryRunning = MutableStateFlow(false)
    val topicHistoryRunning: StateFlow<Boolean> = _topicHistoryRunning.asStateFlow()
    private val _historyLog = MutableStateFlow<List<String>>(emptyList())
    val historyLog: StateFlow<List<String>> = _historyLog.asStateFlow()

    // ── Ask ────────────────────────────────────────────────────────────────
    // Conversations are loaded from [AskChatStore] on start.
    private val _askConversations = MutableStateFlow(AskChatStore.load(getApplication()))
    val askConversations: StateFlow<List<AskConversation>> = _askConversations.asStateFlow()
    // Restore the last-selected conversation so a relaunch resumes the same chat.
    private val _askSelectedId = MutableStateFlow<String?>(restoreAskSelection(application))
    val askSelectedId: StateFlow<String?> = _askSelectedId.asStateFlow()
    private val _askInspectorMessageId = MutableStateFlow<String?>(null)
    val askInspectorMessageId: StateFlow<String?> = _askInspectorMessageId.asStateFlow()
    private val _askLoading = MutableStateFlow(false)
    val askLoading: StateFlow<Boolean> = _askLoading.asStateFlow()
    private val _askError = MutableStateFlow<String?>(null)
    val askError: StateFlow<String?> = _askError.asStateFlow()

    // ── People (Tier 1) ────────────────────────────────────────────────────
    private val _people = MutableStateFlow<List<PersonCatalogItem>>(emptyList())
    val people: StateFlow<List<PersonCatalogItem>> = _people.asStateFlow()
    // People filter/search state and the server's filter total; the filter
    // starts on "all".
    private val _peopleFilter = MutableStateFlow("all")
    val peopleFilter: StateFlow<String> = _peopleFilter.asStateFlow()
    private val _peopleSearch = MutableStateFlow("")
    val peopleSearch: StateFlow<String> = _peopleSearch.asStateFlow()
    private val _peopleTotal = MutableStateFlow(0)
    val peopleTotal: StateFlow<Int> = _peopleTotal.asStateFlow()

    // The selected person; null when none is selected.
    private val _selectedPerson = MutableStateFlow<PersonDetail?>(null)
    val selectedPerson: StateFlow<PersonDetail?> = _selectedPerson.asStateFlow()

    // ── Spaces / E2EE ──────────────────────────────────────────────────────
    private val _spaces = MutableStateFlow<List<SpaceInfo>>(emptyList())
    val spaces: StateFlow<List<SpaceInfo>> = _spaces.asStateFlow()
    private val _activeSpaceId = MutableStateFlow<String?>(null)
    val activeSpaceId: StateFlow<String?> = _activeSpaceId.asStateFlow()
    private val _newSpaceName = MutableStateFlow("")
    val newSpaceName: StateFlow<String> = _newSpaceName.asStateFlow()
    private val _e2eeDevices = MutableStateFlow<List<RegisteredDevice>>(emptyList())
    val e2eeDevices: StateFlow<List<RegisteredDevice>> = _e2eeDevices.asStateFlow()
    private val _e2eeBusy = MutableStateFlow(false)
    val e2eeBusy: StateFlow<Boolean> = _e2eeBusy.asStateFlow()
    private val _recoveryInput = MutableStateFlow("")
    val recoveryInput: StateFlow<String> = _recoveryInput.asStateFlow()

    // ── Capabilities / prebrief ────────────────────────────────────────────
    private val _deviceCaps = MutableStateFlow(DeviceCapabilities.load(application))
    val deviceCaps: StateFlow<DeviceCapabilities> = _deviceCaps.asStateFlow()
    private val _prebriefLoading = MutableStateFlow(false)
    val prebriefLoading: StateFlow<Boolean> = _prebriefLoading.asStateFlow()
    private val _prebriefText = MutableStateFlow<String?>(null)
    val prebriefText: StateFlow<String?> = _prebriefText.asStateFlow()
    private val _prebriefError = MutableStateFlow<String?>(null)
    val prebriefError: StateFlow<String?> = _prebriefError.asStateFlow()
    private val _meetingCalendarStatus = MutableStateFlow<String?>(null)
    val meetingCalendarStatus: StateFlow<String?> = _meetingCalendarStatus.asStateFlow()

    // ── Integrations sync ──────────────────────────────────────────────────
    // Each integration has a syncing flag, a message line and a failed flag
    // that tells the UI how to style that message.
    internal val _slackSyncing = MutableStateFlow(false)
    val slackSyncing: StateFlow<Boolean> = _slackSyncing.asStateFlow()
    private val _slackSyncMessage = MutableStateFlow<String?>(null)
    val slackSyncMessage: StateFlow<String?> = _slackSyncMessage.asStateFlow()
    private val _slackSyncFailed = MutableStateFlow(false)
    val slackSyncFailed: StateFlow<Boolean> = _slackSyncFailed.asStateFlow()
    internal val _githubSyncing = MutableStateFlow(false)
    val githubSyncing: StateFlow<Boolean> = _githubSyncing.asStateFlow()
    private val _githubSyncMessage = MutableStateFlow<String?>(null)
    val githubSyncMessage: StateFlow<String?> = _githubSyncMessage.asStateFlow()
    private val _githubSyncFailed = MutableStateFlow(false)
    val githubSyncFailed: StateFlow<Boolean> = _githubSyncFailed.asStateFlow()
    internal val _jiraSyncing = MutableStateFlow(false)
    val jiraSyncing: StateFlow<Boolean> = _jiraSyncing.asStateFlow()
    private val _jiraSyncMessage = MutableStateFlow<String?>(null)
    val jiraSyncMessage: StateFlow<String?> = _jiraSyncMessage.asStateFlow()
    private val _jiraSyncFailed = MutableStateFlow(false)
    val jiraSyncFailed: StateFlow<Boolean> = _jiraSyncFailed.asStateFlow()
    internal val _googleSyncing = MutableStateFlow(false)
    val googleSyncing: StateFlow<Boolean> = _googleSyncing.asStateFlow()
    private val _googleSyncMessage = MutableStateFlow<String?>(null)
    val googleSyncMessage: StateFlow<String?> = _googleSyncMessage.asStateFlow()
    private val _googleSyncFailed = MutableStateFlow(false)
    val googleSyncFailed: StateFlow<Boolean> = _googleSyncFailed.asStateFlow()
    internal val _imapSyncing = MutableStateFlow(false)
    val imapSyncing: StateFlow<Boolean> = _imapSyncing.asStateFlow()
    private val _imapSyncMessage = MutableStateFlow<String?>(null)
    val imapSyncMessage: StateFlow<String?> = _imapSyncMessage.asStateFlow()
    private val _imapSyncFailed = MutableStateFlow(false)
    val imapSyncFailed: StateFlow<Boolean> = _imapSyncFailed.asStateFlow()

    // IMAP editor starts from the Fastmail preset until the stored draft
    // is loaded.
    private val _imapDraft = MutableStateFlow(ImapConnectionSettings.fastmailPreset)
    val imapDraft: StateFlow<ImapConnectionSettings> = _imapDraft.asStateFlow()
    private val _imapPassword = MutableStateFlow("")
    val imapPassword: StateFlow<String> = _imapPassword.asStateFlow()
    private val _imapEditing = MutableStateFlow(false)
    val imapEditing: StateFlow<Boolean> = _imapEditing.asStateFlow()
    private val _imapStatusMessage = MutableStateFlow<String?>(null)
    val imapStatusMessage: StateFlow<String?> = _imapStatusMessage.asStateFlow()

    // ── Settings & housekeeping ────────────────────────────────────────────
    // Integrations list, email skip rules, and the Jira/GitHub/Slack picker
    // options with their current selections.
    internal val _integrations = MutableStateFlow<List<IntegrationRow>>(emptyList())
    val integrations: StateFlow<List<IntegrationRow>> = _integrations.asStateFlow()
    private val _settingsEmailSkips = MutableStateFlow<List<EmailSkipSender>>(emptyList())
    val settingsEmailSkips: StateFlow<List<EmailSkipSender>> = _settingsEmailSkips.asStateFlow()
    private val _jiraAvailableProjects = MutableStateFlow<List<JiraAPIClient.JiraProjectRef>>(emptyList())
    val jiraAvailableProjects: StateFlow<List<JiraAPIClient.JiraProjectRef>> = _jiraAvailableProjects.asStateFlow()
    private val _jiraSelection = MutableStateFlow<Set<String>>(emptySet())
    val jiraSelection: StateFlow<Set<String>> = _jiraSelection.asStateFlow()
    private val _githubAvailableRepos = MutableStateFlow<List<GithubAPIClient.RepoRef>>(emptyList())
    val githubAvailableRepos: StateFlow<List<GithubAPIClient.RepoRef>> = _githubAvailableRepos.asStateFlow()
    private val _githubSelection = MutableStateFlow<Set<String>>(emptySet())
    val githubSelection: StateFlow<Set<String>> = _githubSelection.asStateFlow()
    private val _slackAvailableChannels = MutableStateFlow<List<SlackChannelPick>>(emptyList())
    val slackAvailableChannels: StateFlow<List<SlackChannelPick>> = _slackAvailableChannels.asStateFlow()
    private val _slackSelection = MutableStateFlow<Set<String>>(emptySet())
    val slackSelection: StateFlow<Set<String>> = _slackSelection.asStateFlow()
    // Per-product Google sync sources, starting from the defaults.
    private val _googleSources = MutableStateFlow(GoogleSyncSources.DEFAULT)
    val googleSources: StateFlow<GoogleSyncSources> = _googleSources.asStateFlow()

    // ── Meeting companion ──────────────────────────────────────────────────
    // A fresh random session id is generated when the view model is created.
    private val _companionSessionId = MutableStateFlow(UUID.randomUUID().toString())
    val companionSessionId: StateFlow<String> = _companionSessionId.asStateFlow()
    private val _companionCards = MutableStateFlow<List<MeetingCard>>(emptyList())
    val companionCards: StateFlow<List<MeetingCard>> = _companionCards.asStateFlow()
    private val _companionListening = MutableStateFlow(false)
    val companionListening: StateFlow<Boolean> = _companionListening.asStateFlow()

    // Meeting capture service and the on-device audio adapter.
    private val meetingCapture = MeetingCaptureService()
    private val audioAdapter = OnDeviceAudioAdapter()

    // ── Meeting capture ────────────────────────────────────────────────────
    private val _captureListening = MutableStateFlow(false)
    val captureListening: StateFlow<Boolean> = _captureListening.asStateFlow()
    private val _captureTranscript = MutableStateFlow<List<String>>(emptyList())
    val captureTranscript: StateFlow<List<String>> = _captureTranscript.asStateFlow()
    private val _captureStatus = MutableStateFlow<String?>(null)
    val captureStatus: StateFlow<String?> = _captureStatus.asStateFlow()

    // ── Capture entries and speakers ───────────────────────────────────────
    // speakerMap maps speaker ids to names; speakerDrafts holds the speaker
    // editor inputs.
    private val _captureEntries = MutableStateFlow<List<MeetingTranscriptEntry>>(emptyList())
    val captureEntries: StateFlow<List<MeetingTranscriptEntry>> = _captureEntries.asStateFlow()
    private val _speakerMap = MutableStateFlow<Map<String, String>>(emptyMap())
    val speakerMap: StateFlow<Map<String, String>> = _speakerMap.asStateFlow()
    private val _speakerDrafts = MutableStateFlow<Map<String, String>>(emptyMap())
    val speakerDrafts: StateFlow<Map<String, String>> = _speakerDrafts.asStateFlow()
    private val _skipSpeakerConfirm = MutableStateFlow(false)
    val skipSpeakerConfirm: StateFlow<Boolean> = _skipSpeakerConfirm.asStateFlow()

    // Status line for the end-of-session close-out actions.
    private val _closeOutStatus = MutableStateFlow<String?>(null)
    val closeOutStatus: StateFlow<String?> = _closeOutStatus.asStateFlow()

    // Error line for the companion panes.
    private val _companionError = MutableStateFlow<String?>(null)
    val companionError: StateFlow<String?> = _companionError.asStateFlow()

    // ── Subscription ───────────────────────────────────────────────────────
    // `_billingLoaded` stays false until billing has been loaded.
    private val _billing = MutableStateFlow(BillingInfo())
    val billing: StateFlow<BillingInfo> = _billing.asStateFlow()
    private val _billingLoaded = MutableStateFlow(false)
    val billingLoaded: StateFlow<Boolean> = _billingLoaded.asStateFlow()

    // ── App Settings ───────────────────────────────────────────────────────
    private val _appSettings = MutableStateFlow(AppSettings.load(getApplication()))
    val appSettings: StateFlow<AppSettings> = _appSettings.asStateFlow()
    private val _debugLog = MutableStateFlow(DebugStore.load(getApplication()))
    val debugLog = _debugLog.asStateFlow()

    // AI-backend drafting state, starting from the saved settings.
    private val _draftAiKind = MutableStateFlow(_appSettings.value.kind())
    val draftAiKind = _draftAiKind.asStateFlow()
    private val _draftApiKey = MutableStateFlow("")
    val draftApiKey: StateFlow<String> = _draftApiKey.asStateFlow()
    private val _aiStatusMessage = MutableStateFlow<String?>(null)
    val aiStatusMessage: StateFlow<String?> = _aiStatusMessage.asStateFlow()

    internal var spaceIds: List<String> = emptyList()

    private var companionPollJob: Job? = null
    private var indexSyncJob: Job? = null

    // ---- Topic catalog search ----
    private var catalogSearchJob: Job? = null

    // ---- People tab search ----
    private var peopleSearchJob: Job? = null
    private var feedPollJob: Job? = null
    private var siblingPollJob: Job? = null
    private var pendingFcmToken: String? = null
    private var sttPollJob: Job? = null
    private var pendingMeetingCapture = false

    // Permission request hooks supplied by the hosting activity.
    var requestMicPermission: (() -> Unit)? = null
    var requestCalendarPermission: (() -> Unit)? = null
    // Pending consumer for a calendar pick result.
    private var pendingCalendarFill: ((String) -> Unit)? = null

    init {
        loadImapDraftFromStore()
        if (_session.value != null) viewModelScope.launch { bootstrap() }
    }

}
