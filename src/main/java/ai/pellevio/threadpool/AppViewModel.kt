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

    suspend fun signInWithGoogleIdToken(googleIdToken: String) {
        val session = FirebaseAuthBridge.signInWithGoogleIdToken(auth, googleIdToken)
        persistSession(session)
        _status.value = "Signed in as ${session.email ?: "Google"}"
        bootstrap()
    }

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

    fun revokeE2EEDevice(deviceId: String) {
        viewModelScope.launch {
            _e2eeBusy.value = true
            runCatching {
                val s = validSession()
                ThreadPoolAPI.revokeDevice(auth, s, deviceId)
                refreshE2EEDevices()
            }.onFailure { _status.value = it.message }
            _e2eeBusy.value = false
        }
    }

    fun pollSiblingUnlockNow() {
        viewModelScope.launch { pollSiblingOnce() }
    }

    fun unlockWithRecoveryCode() {
        viewModelScope.launch {
            val secret = _recoveryInput.value.trim()
            if (secret.isEmpty()) return@launch
            try {
                importRecovery(secret)
                _recoveryInput.value = ""
            } catch (e: Exception) {
                _status.value = e.message
            }
        }
    }

    fun localDeviceFingerprint(): String =
        ThreadPoolCrypto.DeviceIdentity.loadOrCreate(getApplication()).fingerprint

    fun hasRecoveryBackup(): Boolean =
        SpaceKeyStore.savedRecoverySecret(getApplication()) != null

    fun handleSilentPush(kind: String?) {
        _lastWakeKind.value = kind
        viewModelScope.launch {
            if (_session.value == null) return@launch
            try {
                val outcome = BackgroundSyncRunner.handleSilentPush(
                    getApplication(),
                    kind.orEmpty(),
                )
                when (outcome) {
                    BackgroundSyncRunner.Outcome.Ran -> {
                        refreshIndexStats()
                        _status.value = when (kind) {
                            "index_sync" -> "Index sync completed"
                            "sibling_provision" -> {
                                if (_waitingForSibling.value) {
                                    pollSiblingOnce()
                                }
                                "Sibling provision wake handled"
                            }
                            else -> "Silent push (${kind ?: "?"})"
                        }
                    }
                    BackgroundSyncRunner.Outcome.Skipped -> {
                        if (kind == "index_sync" && !_deviceCaps.value.backgroundIngestEnabled) {
                            _status.value = "Background sync is off — enable in Settings or tap Sync now"
                        }
                    }
                    BackgroundSyncRunner.Outcome.NoSession -> {
                        _status.value = "Not signed in"
                    }
                    BackgroundSyncRunner.Outcome.Failed -> {
                        _status.value = "Background sync failed"
                    }
                }
            } catch (e: Exception) {
                _status.value = e.message
            }
        }
    }

    private suspend fun bootstrap() {
        if (_session.value == null) return
        try {
            val s = validSession()
            val me = ThreadPoolAPI.me(auth, s)
            _spaces.value = me.spaces
            spaceIds = SpaceOnboarding.spaceIds(me.spaces)
            // Keep the space the user is in (e.g. one just created); else the first.
            _activeSpaceId.value = _activeSpaceId.value?.takeIf { it in spaceIds } ?: spaceIds.firstOrNull()
            auth.setSpaceId(_activeSpaceId.value)
            val boot = E2EEService.bootstrap(getApplication(), auth, s, spaceIds)
            applyBootstrap(boot)
            if (spaceIds.isEmpty()) {
                _status.value = SpaceOnboarding.signedInStatus(
                    0,
                    !boot.waitingForSibling,
                )
            }
            uploadPushTokenIfReady()
            loadBilling()
        } catch (e: Exception) {
            _status.value = e.message
        }
    }

    private fun applyBackgroundSyncSchedule() {
        indexSyncJob?.cancel()
        if (_deviceCaps.value.backgroundIngestEnabled && !_waitingForSibling.value) {
            BackgroundSyncScheduler.schedulePeriodic(getApplication())
            startIndexSync()
        } else {
            BackgroundSyncScheduler.cancelPeriodic(getApplication())
        }
    }

    fun updateDeviceCaps(caps: DeviceCapabilities) {
        DeviceCapabilities.save(getApplication(), caps)
        _deviceCaps.value = caps
        applyBackgroundSyncSchedule()
    }

    fun updateReviveUnfollowedOnActivity(value: Boolean) {
        val next = _appSettings.value.copy(reviveUnfollowedOnActivity = value)
        AppSettings.save(getApplication(), next)
        _appSettings.value = next
    }

    fun updateDebugMode(value: Boolean) {
        val next = _appSettings.value.copy(debugMode = value)
        AppSettings.save(getApplication(), next)
        _appSettings.value = next
        refreshDebugLog()
    }

    fun updatePollIntervalSeconds(value: Int) {
        val next = _appSettings.value.copy(pollIntervalSeconds = AppSettings.clampPollInterval(value))
        AppSettings.save(getApplication(), next)
        _appSettings.value = next
        startFeedPoll()
    }

    fun updateClusteringThreshold(value: Double) {
        val next = _appSettings.value.copy(clusteringThreshold = AppSettings.clampRetrieve(value))
        AppSettings.save(getApplication(), next)
        _appSettings.value = next
    }

    fun refreshDebugLog() {
        // Drop a stored log whose integration is no longer connected
        val connected = _integrations.value.filter { it.connected }.map { it.id }.toSet()
        DebugStore.discardIfOrphaned(getApplication(), connected)
        _debugLog.value = DebugStore.load(getApplication())
    }

    fun clearDebugLog() {
        DebugStore.clear(getApplication())
        _debugLog.value = null
    }

    fun setDraftAiKind(kind: AiProviderKind) {
        _draftAiKind.value = kind
    }

    fun setDraftApiKey(value: String) {
        _draftApiKey.value = value
    }

    fun hasStoredAiKey(kind: AiProviderKind): Boolean =
        AiKeyStore.hasKey(getApplication(), kind)

    fun saveAiSettings() {
        val kind = _draftAiKind.value
        val keyText = _draftApiKey.value.trim()
        if (kind != AiProviderKind.COMPANY && keyText.isNotEmpty()) {
            AiKeyStore.save(getApplication(), kind, keyText)
            _draftApiKey.value = ""
        }
        val next = _appSettings.value.copy(aiProviderKind = kind.name)
        AppSettings.save(getApplication(), next)
        _appSettings.value = next
        _aiStatusMessage.value = "Saved — generate uses ${kind.label}."
    }

    fun clearAiKey() {
        AiKeyStore.delete(getApplication(), _draftAiKind.value)
        _draftApiKey.value = ""
        _aiStatusMessage.value = "Key cleared from secure storage."
    }

    fun testAiConnection() {
        viewModelScope.launch {
            _aiStatusMessage.value = "Testing…"
            runCatching {
                val sess = validSession()
                val vertex = ThreadPoolAPI.vertexSession(auth, sess)
                val kind = _draftAiKind.value
                val provider = if (kind == AiProviderKind.COMPANY) {
                    AiProviderResolver.resolve(getApplication(), kind, vertex)
                } else {
                    val inputKey = _draftApiKey.value.trim()
                    val key = inputKey.ifEmpty {
                        AiKeyStore.load(getApplication(), kind)
                    } ?: throw AuthException("${kind.label} requires an API key.")
                    AiProviderResolver.resolve(kind, key, vertex)
                }
                val result = provider.generateJSON(
                    "Respond with valid JSON only.",
                    """{"ok":true}""",
                    null,
                    32,
                )
                // Persist the typed key only once the test call has succeeded
                if (kind != AiProviderKind.COMPANY && _draftApiKey.value.trim().isNotEmpty()) {
                    AiKeyStore.save(getApplication(), kind, _draftApiKey.value.trim())
                    _draftApiKey.value = ""
                }
                _aiStatusMessage.value = "OK — ${result.model}"
            }.onFailure { error ->
                _aiStatusMessage.value = error.message
            }
        }
    }

    fun loadBilling() {
        viewModelScope.launch {
            if (_session.value == null) return@launch
            runCatching {
                val sess = validSession()
                _billing.value = BillingService.load(auth, sess)
            }.onFailure { _billing.value = BillingInfo(it.message ?: "Billing unavailable") }
            _billingLoaded.value = true
        }
    }

    fun billingCheckout() {
        viewModelScope.launch {
            runCatching {
                val sess = validSession()
                val url = ThreadPoolAPI.billingAction(
                    auth, sess, "checkout",
                    "threadpool://billing/return?billing=success",
                    "threadpool://billing/return?billing=cancel",
                    null,
                )
                openExternalUrl(url)
            }.onFailure { _status.value = it.message }
        }
    }

    fun billingPortal() {
        viewModelScope.launch {
            runCatching {
                val current = validSession()
                val url = ThreadPoolAPI.billingAction(
                    auth = auth,
                    session = current,
                    action = "portal",
                    successUrl = null,
                    cancelUrl = null,
                    // No checkout outcome: coming back from the portal is not a completed checkout.
                    returnUrl = "threadpool://billing/return"
                )
                openExternalUrl(url)
            }.onFailure { error -> _status.value = error.message }
        }
    }

    fun handleBillingReturn(uri: Uri) {
        when (BillingReturn.outcome(uri)) {
            BillingReturn.Outcome.SUCCESS -> {
                loadBilling()
                _status.value = "Checkout complete — your plan will update shortly."
            }
            BillingReturn.Outcome.CANCEL -> {
                loadBilling()
                _status.value = "Checkout canceled."
            }
            null -> Unit
        }
    }

    private fun openExternalUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val context: Context = getApplication()
        context.startActivity(intent)
    }

    fun setActiveSpace(spaceId: String?) {
        if (spaceId == null) {
            // null = the overview of all contributors: nothing to activate, the feed spans every space.
            _activeSpaceId.value = null
            viewModelScope.launch {
                if (_waitingForSibling.value || spaceIds.isEmpty()) return@launch
                try {
                    val s = validSession()
                    _feedTopics.value = TopicFeedService.load(getApplication(), auth, s, spaceIds)
                    loadCatalogInternal(s, reset = true)
                } catch (e: Throwable) {
                    _status.value = e.message
                }
            }
            return
        }
        viewModelScope.launch {
            runCatching {
                val current = validSession()
                val result = ThreadPoolAPI.spaceAction(auth, current, "activate", id = spaceId)
                _selectedTopic.value = null
                _selectedPerson.value = null
                applySpaces(result.spaces, spaceId)
                reloadIntegrations()
                reloadEmailSkips()
            }.onFailure { error -> _status.value = error.message }
        }
    }

    fun reloadEmailSkips() {
        // Falls back to the first known space when none is active.
        val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull() ?: return
        _settingsEmailSkips.value = EmailSenderSkipStore.settingsListed(getApplication(), spaceId)
    }

    fun settingsEmailSkipAction(email: String, action: String, name: String? = null) {
        val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull() ?: return
        if (action == "exempt") {
            EmailSenderSkipStore.removeSkip(getApplication(), spaceId, email)
        } else {
            EmailSenderSkipStore.putBack(
                getApplication(), spaceId, email, name, "skipped from settings"
            )
        }
        reloadEmailSkips()
    }

    fun updateNewSpaceName(name: String) {
        _newSpaceName.value = name
    }

    fun createSpace() {
        viewModelScope.launch {
            val name = _newSpaceName.value.trim()
            if (name.isEmpty()) return@launch
            runCatching {
                val current = validSession()
                val result = ThreadPoolAPI.spaceAction(auth, current, "create", name = name)
                _newSpaceName.value = ""
                applySpaces(result.spaces, result.createdId ?: result.activeSpaceId)
                bootstrap()
            }.onFailure { error -> _status.value = error.message }
        }
    }

    fun renameSpace(id: String, name: String) {
        viewModelScope.launch(block = AppViewModelRenameSpaceClosure(name, this, id))
    }

    fun deleteSpace(id: String) {
        viewModelScope.launch {
            runCatching {
                val current = validSession()
                val result = ThreadPoolAPI.spaceAction(auth, current, "delete", id = id)
                applySpaces(result.spaces, result.activeSpaceId)
            }.onFailure { error -> _status.value = error.message }
        }
    }

    internal fun applySpaces(rows: List<SpaceInfo>, preferActiveId: String? = null) {
        _spaces.value = rows
        spaceIds = rows.map { it.id }
        val valid = spaceIds.toSet()
        val current = _activeSpaceId.value
        // The space asked for wins; otherwise the current one stays while it still exists.
        val seed = when {
            preferActiveId != null && preferActiveId in valid -> preferActiveId
            current != null && current in valid -> current
            else -> rows.firstOrNull()?.id
        }
        _activeSpaceId.value = seed
        auth.setSpaceId(_activeSpaceId.value)
        AppSpaceStore.save(getApplication(), spaceIds, _activeSpaceId.value)
        refreshIndexStats()
    }

    fun syncNow() {
        viewModelScope.launch {
            if (_waitingForSibling.value || spaceIds.isEmpty()) return@launch
            try {
                indexSync.runCycle(auth, validSession(), spaceIds, force = true)
                refreshIndexStats()
                _status.value = "Sync completed"
            } catch (e: Throwable) {
                _status.value = e.message
            }
        }
    }

    fun syncSlack(resync: Boolean = false) {
        viewModelScope.launch {
            if (_waitingForSibling.value || spaceIds.isEmpty()) return@launch
            val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull() ?: run {
                _slackSyncMessage.value = "No active space"
                return@launch
            }
            _slackSyncing.value = true
            _slackSyncFailed.value = false
            _slackSyncMessage.value = if (resync) "Resetting Slack threads…" else "Syncing Slack…"
            try {
                val current = validSession()
                auth.setSpaceId(spaceId)
                val msg = IngestDebug.trace(
                    app = getApplication(),
                    kind = "slack",
                    resync = resync,
                    onProgress = { _slackSyncMessage.value = it },
                ) { ingestSlackSpace(auth, current, spaceId, resync) }
                refreshDebugLog()
                _slackSyncMessage.value = msg
                _status.value = msg
                BackgroundVendorIngestService.markSynced(getApplication(), "slack")
                refreshIndexStats()
            } catch (e: Exception) {
                _slackSyncMessage.value = e.message
                _status.value = e.message
                _slackSyncFailed.value = true
            } finally {
                _slackSyncing.value = false
            }
        }
    }

    fun syncGitHub(resync: Boolean = false) {
        viewModelScope.launch {
            if (_waitingForSibling.value || spaceIds.isEmpty()) return@launch
            val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull() ?: run {
                _githubSyncMessage.value = "No active space"
                return@launch
            }
            _githubSyncing.value = true
            _githubSyncFailed.value = false
            _githubSyncMessage.value =
                if (resync) "Resetting GitHub PRs…" else "Finding PRs you are on…"
            try {
                val current = validSession()
                auth.setSpaceId(spaceId)
                val msg = IngestDebug.trace(
                    app = getApplication(),
                    kind = "github",
                    resync = resync,
                    onProgress = { _githubSyncMessage.value = it },
                ) { ingestGitHubSpace(auth, current, spaceId, resync) }
                refreshDebugLog()
                _githubSyncMessage.value = msg
                _status.value = msg
                BackgroundVendorIngestService.markSynced(getApplication(), "github")
                refreshIndexStats()
            } catch (e: Exception) {
                _githubSyncMessage.value = e.message
                _status.value = e.message
                _githubSyncFailed.value = true
            } finally {
                _githubSyncing.value = false
            }
        }
    }

    // Runs the Slack ingest for one space; its progress lines go to the Slack sync message.
    private suspend fun ingestSlackSpace(
        auth: SupabaseAuthClient,
        session: AuthSession,
        spaceId: String,
        resync: Boolean,
    ): String = SlackIngestService.sync(getApplication(), auth, session, spaceId, resync) { _slackSyncMessage.value = it }

    // Runs the GitHub ingest for one space; its progress lines go to the GitHub sync message.
    private suspend fun ingestGitHubSpace(
        auth: SupabaseAuthClient,
        session: AuthSession,
        spaceId: String,
        resync: Boolean,
    ): String = GitHubIngestService.sync(getApplication(), auth, session, spaceId, resync) { _githubSyncMessage.value = it }

    /**
     * Syncs Jira issues into the active space; with [resync] the issues are reset first.
     */
    fun syncJira(resync: Boolean = false) {
        viewModelScope.launch {
            if (_waitingForSibling.value || spaceIds.isEmpty()) return@launch
            val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull()
            if (spaceId == null) {
                _jiraSyncMessage.value = "No active space"
                return@launch
            }
            _jiraSyncing.value = true
            _jiraSyncFailed.value = false
            _jiraSyncMessage.value = if (resync) "Resetting Jira issues…" else "Finding issues you are on…"
            try {
                val session = validSession()
                auth.setSpaceId(spaceId)
                val message = IngestDebug.trace(
                    getApplication(),
                    "jira",
                    resync,
                    onProgress = { _jiraSyncMessage.value = it },
                    block = { jiraMessage(session, spaceId, resync) },
                )
                refreshDebugLog()
                _jiraSyncMessage.value = message
                _status.value = message
                BackgroundVendorIngestService.markSynced(getApplication(), "jira")
                refreshIndexStats()
            } catch (error: Exception) {
                _jiraSyncMessage.value = error.message
                _status.value = error.message
                _jiraSyncFailed.value = true
            } finally {
                _jiraSyncing.value = false
            }
        }
    }

    /**
     * Syncs Google into the active space; with [resync] the data is reset first.
     */
    fun syncGoogle(resync: Boolean = false) {
        viewModelScope.launch {
            if (_waitingForSibling.value || spaceIds.isEmpty()) return@launch
            val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull()
            if (spaceId == null) {
                _googleSyncMessage.value = "No active space"
                return@launch
            }
            _googleSyncing.value = true
            _googleSyncFailed.value = false
            _googleSyncMessage.value = if (resync) "Resetting Google…" else "Syncing Google…"
            try {
                val session = validSession()
                auth.setSpaceId(spaceId)
                val message = IngestDebug.trace(
                    getApplication(),
                    "google",
                    resync,
                    onProgress = { _googleSyncMessage.value = it },
                    block = { googleMessage(session, spaceId, resync) },
                )
                refreshDebugLog()
                _googleSyncMessage.value = message
                _status.value = message
                BackgroundVendorIngestService.markSynced(getApplication(), "google")
                refreshIndexStats()
            } catch (error: Exception) {
                _googleSyncMessage.value = error.message
                _status.value = error.message
                _googleSyncFailed.value = true
            } finally {
                _googleSyncing.value = false
            }
        }
    }

    // Runs the Jira ingest for one space; its progress lines go to the Jira sync message.
    private suspend fun jiraMessage(session: AuthSession, spaceId: String, resync: Boolean): String =
        JiraIngestService.sync(getApplication(), auth, session, spaceId, resync) { _jiraSyncMessage.value = it }

    // Runs the Google ingest for one space; its progress lines go to the Google sync message.
    private suspend fun googleMessage(session: AuthSession, spaceId: String, resync: Boolean): String =
        GoogleIngestService.syncGoogleAccount(getApplication(), auth, session, spaceId, resync) { _googleSyncMessage.value = it }

    fun setImapHost(value: String) { _imapDraft.value = _imapDraft.value.copy(host = value) }

    fun setImapPort(value: String) {
        value.toIntOrNull()?.let { port -> _imapDraft.value = _imapDraft.value.copy(port = port) }
    }

    fun setImapTls(value: String) { _imapDraft.value = _imapDraft.value.copy(tls = value) }

    fun setImapUsername(value: String) { _imapDraft.value = _imapDraft.value.copy(username = value) }

    fun setImapPasswordField(value: String) { _imapPassword.value = value }

    fun toggleImapEditing() { _imapEditing.value = !_imapEditing.value }

    fun applyFastmailPreset() { _imapDraft.value = ImapConnectionSettings.fastmailPreset }

    fun applyIcloudPreset() { _imapDraft.value = ImapConnectionSettings.icloudPreset }

    private fun loadImapDraftFromStore() {
        ImapSettingsStore.load(getApplication())?.let { saved -> _imapDraft.value = saved }
    }

    private fun resolvedImapPassword(): String? {
        val fromField = _imapPassword.value.trim()
        if (fromField.isNotEmpty()) return fromField
        return ImapPasswordStore.load(getApplication())
    }

    fun testImap() {
        viewModelScope.launch {
            _imapStatusMessage.value = null
            val password = resolvedImapPassword()
            if (password == null) {
                _imapStatusMessage.value = "Enter the mailbox password"
                return@launch
            }
            runCatching {
                _imapDraft.value.validateForMobile()
                ImapIngestLocal.testConnection(_imapDraft.value, password)
                _imapStatusMessage.value = "Connection OK"
            }.onFailure { error ->
                _imapStatusMessage.value = error.message
            }
        }
    }

    fun connectImap() {
        viewModelScope.launch {
            _imapStatusMessage.value = null
            val password = resolvedImapPassword()
            if (password == null) {
                _imapStatusMessage.value = "Password required"
                return@launch
            }
            val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull()
            if (spaceId == null) {
                _imapStatusMessage.value = "No active space"
                return@launch
            }
            runCatching {
                _imapDraft.value.validateForMobile()
                ImapIngestLocal.testConnection(_imapDraft.value, password)
                ImapPasswordStore.save(getApplication(), password)
                val email = _imapDraft.value.email.takeIf { it.isNotEmpty() }
                val settings = _imapDraft.value.copy(username = email ?: _imapDraft.value.username)
                ImapSettingsStore.save(getApplication(), settings)
                _imapDraft.value = settings
                auth.setSpaceId(spaceId)
                val current = validSession()
                ThreadPoolAPI.saveImapConnect(auth, current, settings)
                _imapPassword.value = ""
                _imapEditing.value = false
                _imapStatusMessage.value = "Saved"
                reloadIntegrations()
            }.onFailure { _imapStatusMessage.value = it.message }
        }
    }

    fun disconnectImap() {
        viewModelScope.launch {
            ImapPasswordStore.delete(getApplication())
            ImapSettingsStore.clear(getApplication())
            _imapPassword.value = ""
            _imapDraft.value = ImapConnectionSettings.fastmailPreset
            disconnectIntegration("imap")
        }
    }

    fun syncImap(resync: Boolean = false) {
        viewModelScope.launch {
            if (_waitingForSibling.value || spaceIds.isEmpty()) return@launch
            val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull()
            if (spaceId == null) {
                _imapSyncMessage.value = "No active space"
                return@launch
            }
            if (_integrations.value.none { it.id == "imap" && it.connected }) {
                _imapSyncMessage.value = "Connect IMAP first"
                return@launch
            }
            val settings = ImapSettingsStore.load(getApplication()) ?: run {
                _imapSyncMessage.value = "IMAP settings missing — open Settings and Save"
                return@launch
            }
            val password = ImapPasswordStore.load(getApplication()) ?: run {
                _imapSyncMessage.value = "IMAP password missing — enter the mailbox password and Save"
                return@launch
            }
            _imapSyncing.value = true
            _imapSyncFailed.value = false
            _imapSyncMessage.value = if (resync) "Resetting IMAP…" else "Syncing IMAP…"
            try {
                val current = validSession()
                auth.setSpaceId(spaceId)
                val uidOverrides = mutableMapOf<String, List<Int>>()
                val message =
                    IngestDebug.trace(getApplication(), "imap", resync, { _imapSyncMessage.value = it }) {
                        syncImapMessage(current, spaceId, settings, password, uidOverrides, resync)
                    }
                refreshDebugLog()
                _imapSyncMessage.value = message
                _status.value = message
                BackgroundVendorIngestService.markSynced(getApplication(), "imap")
                refreshIndexStats()
            } catch (e: Exception) {
                _imapSyncMessage.value = e.message
                _status.value = e.message
                _imapSyncFailed.value = true
            } finally {
                _imapSyncing.value = false
            }
        }
    }

    // Runs the IMAP ingest for one space; [uidOverrides] is the folder → UID map the ingest fills.
    private suspend fun syncImapMessage(
        session: AuthSession,
        spaceId: String,
        settings: ImapConnectionSettings,
        password: String,
        uidOverrides: MutableMap<String, List<Int>>,
        resync: Boolean,
    ): String = ImapIngestService.sync(
        getApplication(), auth, session, spaceId, settings, password, uidOverrides, resync,
    ) { _imapSyncMessage.value = it }

    private fun applyBootstrap(result: E2EEService.BootstrapResult) {
        _deviceId.value = result.deviceId
        _waitingForSibling.value = result.waitingForSibling
        result.newRecoverySecret?.let { _newRecoverySecret.value = it }

        if (result.waitingForSibling) {
            indexSyncJob?.cancel()
            feedPollJob?.cancel()
            startSiblingPoll()
            _status.value = "Waiting for another device to provision keys…"
        } else {
            siblingPollJob?.cancel()
            _status.value = "E2EE ready"
            // Connected integrations and e-mail skips first, so the syncs below see them.
            reloadIntegrations()
            reloadEmailSkips()
            applyBackgroundSyncSchedule()
            startFeedPoll()
        }
    }

}
