/*
 * Keeps the app's signed-in session, end-to-end key setup, space selection, topic and people
 * catalogs, Ask chats, integration syncs, meeting capture and billing as StateFlows that the
 * screens observe. Most public methods launch a coroutine in viewModelScope, refresh the session
 * through validSession, point the shared auth client at a space, call a service or API object, and
 * then write the result or the error message into a flow. Sign-in leads to bootstrap, which loads
 * the spaces and runs the E2EE bootstrap. applyBootstrap then either starts the sibling-device
 * poll, or reloads integrations, schedules background sync and starts the feed poll. spaceIds, the
 * active space id and the job handles are shared across calls, and each starter cancels its old
 * job before launching a new one.
 */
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Holds the view model's job handles, pending callbacks and the state flows
// that the screens observe for auth, catalogs, people, spaces, sync and billing.
class AppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * One auth client serves every request in this class and carries a space id. Methods set that
     * id with setSpaceId, or by assigning spaceId, before space-scoped calls. Because the client
     * is shared, bootstrap first resets the id to null and then scopes it again.
     */
    internal val auth = SupabaseAuthClient()

    // ── Topic index sync ───────────────────────────────────────────────────
    private val indexSync = TopicIndexSyncService(application)

    // ── Auth session ───────────────────────────────────────────────────────
    internal val _session = MutableStateFlow(SessionStore.load(application))
    /**
     * The session is read from SessionStore when the view model is built, so a saved sign-in
     * survives a relaunch and init can bootstrap straight away. In this class it changes only
     * through persistSession and signOut.
     */
    val session: StateFlow<AuthSession?> = _session.asStateFlow()

    private val _deviceId = MutableStateFlow<String?>(null)
    /**
     * The device id comes from the E2EE bootstrap result. While it is null, uploadPushTokenIfReady
     * keeps the FCM token pending instead of registering it.
     */
    val deviceId: StateFlow<String?> = _deviceId.asStateFlow()

    // Transient status line; null when nothing is shown.
    internal val _status = MutableStateFlow<String?>(null)
    val status: StateFlow<String?> = _status.asStateFlow()

    // True while waiting for a sibling device.
    internal val _waitingForSibling = MutableStateFlow(false)
    /**
     * While this is true, the vendor syncs, syncNow, feed and catalog loads and integration
     * reloads all return early. applyBootstrap will also have stopped the index and feed jobs and
     * started the 30-second sibling poll.
     */
    val waitingForSibling: StateFlow<Boolean> = _waitingForSibling.asStateFlow()

    // A newly created recovery secret for the UI to show; null otherwise.
    private val _newRecoverySecret = MutableStateFlow<String?>(null)
    /**
     * Only a bootstrap result that carries a secret overwrites this value. A later result without
     * one leaves the earlier secret in place until signOut clears it.
     */
    val newRecoverySecret: StateFlow<String?> = _newRecoverySecret.asStateFlow()

    // ── FCM ────────────────────────────────────────────────────────────────
    // `_lastWakeKind` holds the kind of the most recent wake-push received.
    private val _fcmToken = MutableStateFlow<String?>(null)
    /**
     * setFcmToken also copies each token into pendingFcmToken, so it can be uploaded once a device
     * id exists.
     */
    val fcmToken: StateFlow<String?> = _fcmToken.asStateFlow()
    private val _lastWakeKind = MutableStateFlow<String?>(null)
    val lastWakeKind: StateFlow<String?> = _lastWakeKind.asStateFlow()

    private val _indexEntryCount = MutableStateFlow(0)
    /**
     * Holds the local index entry count across spaceIds. refreshIndexStats recomputes it
     * synchronously before launching its feed reload, and signOut sets it back to 0.
     */
    val indexEntryCount: StateFlow<Int> = _indexEntryCount.asStateFlow()

    // ── Tier 1 feed ────────────────────────────────────────────────────────
    private val _feedTopics = MutableStateFlow<List<FeedTopic>>(emptyList())
    /**
     * refreshIndexStats writes this only if the active space is unchanged when its load finishes.
     * setActiveSpace(null) writes it directly with the feed of every space, and feedBuckets groups
     * it for display.
     */
    val feedTopics: StateFlow<List<FeedTopic>> = _feedTopics.asStateFlow()

    // ── Tier 2 ─────────────────────────────────────────────────────────────
    private val _catalogTopics = MutableStateFlow<List<TopicCatalogItem>>(emptyList())
    /**
     * A reset load replaces this list. A load-more appends only topics whose ids are not already
     * present, and the list's size becomes the offset of the next request.
     */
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
    /**
     * Sets the page limit for catalog requests. After a reset loads 20 topics, loadMoreCatalog
     * asks for offset 20, and once that page adds 20 new topics, the next request uses offset 40.
     */
    private val catalogPageSize = 20

    // The topic open in the detail view; null when none is open.
    private val _selectedTopic = MutableStateFlow<TopicDetail?>(null)
    /**
     * This is cleared by closeTopic and signOut, and when another space is activated. Follow,
     * merge, skip and history actions read its id and refresh it through reloadTopicAfterAction.
     */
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
    /**
     * Loading a topic copies that topic's flag in here, and topicFollow sends the value.
     * updateReviveOnActivity sets it even when no followed topic is open; in that case nothing is
     * sent to the server.
     */
    val reviveOnActivity: StateFlow<Boolean> = _reviveOnActivity.asStateFlow()

    // Topic-history run flag and its log lines.
    private val _topicHistoryRunning = MutableStateFlow(false)
    val topicHistoryRunning: StateFlow<Boolean> = _topicHistoryRunning.asStateFlow()
    private val _historyLog = MutableStateFlow<List<String>>(emptyList())
    /**
     * findOlder resets this log to a single starting line. The history runner then appends one
     * line per progress callback, and a final Finished or Error line follows.
     */
    val historyLog: StateFlow<List<String>> = _historyLog.asStateFlow()

    // ── Ask ────────────────────────────────────────────────────────────────
    // Conversations are loaded from [AskChatStore] on start.
    private val _askConversations = MutableStateFlow(AskChatStore.load(getApplication()))
    /**
     * Holds the conversations of every space. askSpaceConversations narrows them to one space, and
     * each change goes through upsertAskConversation, which also writes the whole list back to
     * AskChatStore.
     */
    val askConversations: StateFlow<List<AskConversation>> = _askConversations.asStateFlow()
    // Restore the last-selected conversation so a relaunch resumes the same chat.
    private val _askSelectedId = MutableStateFlow<String?>(restoreAskSelection(application))
    /**
     * restoreAskSelection reads only the Application argument it is given, so it can run here,
     * while the other fields are still being initialised.
     */
    val askSelectedId: StateFlow<String?> = _askSelectedId.asStateFlow()
    private val _askInspectorMessageId = MutableStateFlow<String?>(null)
    /**
     * Points at the newest assistant answer after submitAsk, and at the rewritten message after a
     * merge made from chat. Selecting, starting or deleting the selected chat clears it.
     */
    val askInspectorMessageId: StateFlow<String?> = _askInspectorMessageId.asStateFlow()
    private val _askLoading = MutableStateFlow(false)
    val askLoading: StateFlow<Boolean> = _askLoading.asStateFlow()
    private val _askError = MutableStateFlow<String?>(null)
    val askError: StateFlow<String?> = _askError.asStateFlow()

    // ── People (Tier 1) ────────────────────────────────────────────────────
    private val _people = MutableStateFlow<List<PersonCatalogItem>>(emptyList())
    /**
     * Replaced as a whole by each loadPeopleInternal call, using the active space or else the
     * first known space, with the current filter and search text.
     */
    val people: StateFlow<List<PersonCatalogItem>> = _people.asStateFlow()
    // People filter/search state and the server's filter total; the filter
    // starts on "all".
    private val _peopleFilter = MutableStateFlow("all")
    val peopleFilter: StateFlow<String> = _peopleFilter.asStateFlow()
    private val _peopleSearch = MutableStateFlow("")
    val peopleSearch: StateFlow<String> = _peopleSearch.asStateFlow()
    private val _peopleTotal = MutableStateFlow(0)
    /**
     * Holds the total from the server's people page, which can be larger than the size of the
     * people list.
     */
    val peopleTotal: StateFlow<Int> = _peopleTotal.asStateFlow()

    // The selected person; null when none is selected.
    private val _selectedPerson = MutableStateFlow<PersonDetail?>(null)
    val selectedPerson: StateFlow<PersonDetail?> = _selectedPerson.asStateFlow()

    // ── Spaces / E2EE ──────────────────────────────────────────────────────
    private val _spaces = MutableStateFlow<List<SpaceInfo>>(emptyList())
    /**
     * Replaced by bootstrap from the me call, and by applySpaces after create, delete or activate
     * actions. spaceIds is derived from it each time.
     */
    val spaces: StateFlow<List<SpaceInfo>> = _spaces.asStateFlow()
    /** The space the user is deep-browsing; null = the overview of all contributors. */
    private val _activeSpaceId = MutableStateFlow<String?>(null)
    /**
     * Only the feed loads treat null as every space. The catalog, people, Ask, sync and topic
     * actions fall back to the first entry of spaceIds instead.
     */
    val activeSpaceId: StateFlow<String?> = _activeSpaceId.asStateFlow()
    private val _newSpaceName = MutableStateFlow("")
    val newSpaceName: StateFlow<String> = _newSpaceName.asStateFlow()
    private val _e2eeDevices = MutableStateFlow<List<RegisteredDevice>>(emptyList())
    val e2eeDevices: StateFlow<List<RegisteredDevice>> = _e2eeDevices.asStateFlow()
    private val _e2eeBusy = MutableStateFlow(false)
    /**
     * True while importRecovery or revokeE2EEDevice is running, and reset afterwards whether the
     * call succeeded or failed.
     */
    val e2eeBusy: StateFlow<Boolean> = _e2eeBusy.asStateFlow()
    private val _recoveryInput = MutableStateFlow("")
    /**
     * unlockWithRecoveryCode trims this text, ignores it when blank and clears it only after an
     * import that did not throw.
     */
    val recoveryInput: StateFlow<String> = _recoveryInput.asStateFlow()

    // ── Capabilities / prebrief ────────────────────────────────────────────
    private val _deviceCaps = MutableStateFlow(DeviceCapabilities.load(application))
    /**
     * Loaded from storage at construction. backgroundIngestEnabled gates the periodic sync and the
     * index loop, and meetingEnabled gates the prebrief, the companion poll and, per its error
     * text, meeting capture.
     */
    val deviceCaps: StateFlow<DeviceCapabilities> = _deviceCaps.asStateFlow()
    private val _prebriefLoading = MutableStateFlow(false)
    val prebriefLoading: StateFlow<Boolean> = _prebriefLoading.asStateFlow()
    private val _prebriefText = MutableStateFlow<String?>(null)
    val prebriefText: StateFlow<String?> = _prebriefText.asStateFlow()
    private val _prebriefError = MutableStateFlow<String?>(null)
    val prebriefError: StateFlow<String?> = _prebriefError.asStateFlow()
    private val _meetingCalendarStatus = MutableStateFlow<String?>(null)
    /**
     * Shows a calendar permission or read error. fillMeetingFromCalendarInternal clears it before
     * each read.
     */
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
    /**
     * The setters edit this draft one field at a time, and connectImap saves it.
     * syncIntegrationSettings loads the stored copy over it each time integrations reload, so
     * unsaved edits are replaced when a stored copy exists.
     */
    val imapDraft: StateFlow<ImapConnectionSettings> = _imapDraft.asStateFlow()
    private val _imapPassword = MutableStateFlow("")
    /**
     * Holds only the password typed into the field. resolvedImapPassword prefers it over the
     * stored password, and connectImap clears it after saving.
     */
    val imapPassword: StateFlow<String> = _imapPassword.asStateFlow()
    private val _imapEditing = MutableStateFlow(false)
    val imapEditing: StateFlow<Boolean> = _imapEditing.asStateFlow()
    private val _imapStatusMessage = MutableStateFlow<String?>(null)
    val imapStatusMessage: StateFlow<String?> = _imapStatusMessage.asStateFlow()

    // ── Settings & housekeeping ────────────────────────────────────────────
    // Integrations list, email skip rules, and the Jira/GitHub/Slack picker
    // options with their current selections.
    internal val _integrations = MutableStateFlow<List<IntegrationRow>>(emptyList())
    /**
     * Rows are keyed by id, such as slack, github, jira, google and imap. Syncs, picker loads,
     * refreshDebugLog and findOlder read the connected flag or the saved picks from them.
     */
    val integrations: StateFlow<List<IntegrationRow>> = _integrations.asStateFlow()
    private val _settingsEmailSkips = MutableStateFlow<List<EmailSkipSender>>(emptyList())
    val settingsEmailSkips: StateFlow<List<EmailSkipSender>> = _settingsEmailSkips.asStateFlow()
    private val _jiraAvailableProjects = MutableStateFlow<List<JiraAPIClient.JiraProjectRef>>(emptyList())
    val jiraAvailableProjects: StateFlow<List<JiraAPIClient.JiraProjectRef>> = _jiraAvailableProjects.asStateFlow()
    private val _jiraSelection = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Holds Jira project keys. saveJiraProjects turns them back into project refs, using the
     * fetched list or the row's saved projects.
     */
    val jiraSelection: StateFlow<Set<String>> = _jiraSelection.asStateFlow()
    private val _githubAvailableRepos = MutableStateFlow<List<GithubAPIClient.RepoRef>>(emptyList())
    val githubAvailableRepos: StateFlow<List<GithubAPIClient.RepoRef>> = _githubAvailableRepos.asStateFlow()
    private val _githubSelection = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Holds GitHub repositories by full name, the key that saveGithubRepos matches on.
     */
    val githubSelection: StateFlow<Set<String>> = _githubSelection.asStateFlow()
    private val _slackAvailableChannels = MutableStateFlow<List<SlackChannelPick>>(emptyList())
    val slackAvailableChannels: StateFlow<List<SlackChannelPick>> = _slackAvailableChannels.asStateFlow()
    private val _slackSelection = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Holds Slack channel ids. saveSlackChannels saves them in sorted order.
     */
    val slackSelection: StateFlow<Set<String>> = _slackSelection.asStateFlow()
    // Per-product Google sync sources, starting from the defaults.
    private val _googleSources = MutableStateFlow(GoogleSyncSources.DEFAULT)
    val googleSources: StateFlow<GoogleSyncSources> = _googleSources.asStateFlow()

    // ── Meeting companion ──────────────────────────────────────────────────
    // A fresh random session id is generated when the view model is created.
    private val _companionSessionId = MutableStateFlow(UUID.randomUUID().toString())
    /**
     * Used as the desktop session to poll. startMeetingCaptureInternal fills it from the audio
     * adapter when it is blank, and drainSttOnce and closeOutMeeting fall back to the adapter's id
     * when it is blank.
     */
    val companionSessionId: StateFlow<String> = _companionSessionId.asStateFlow()
    private val _companionCards = MutableStateFlow<List<MeetingCard>>(emptyList())
    val companionCards: StateFlow<List<MeetingCard>> = _companionCards.asStateFlow()
    private val _companionListening = MutableStateFlow(false)
    /**
     * The companion poll loop checks this flag before each poll, so clearing it ends the loop
     * after the current wait.
     */
    val companionListening: StateFlow<Boolean> = _companionListening.asStateFlow()

    // Meeting capture service and the on-device audio adapter.
    private val meetingCapture = MeetingCaptureService()
    private val audioAdapter = OnDeviceAudioAdapter()

    // ── Meeting capture ────────────────────────────────────────────────────
    private val _captureListening = MutableStateFlow(false)
    val captureListening: StateFlow<Boolean> = _captureListening.asStateFlow()
    private val _captureTranscript = MutableStateFlow<List<String>>(emptyList())
    /**
     * refreshCaptureState copies this from meetingCapture after each start, stop and
     * speech-to-text drain.
     */
    val captureTranscript: StateFlow<List<String>> = _captureTranscript.asStateFlow()
    private val _captureStatus = MutableStateFlow<String?>(null)
    val captureStatus: StateFlow<String?> = _captureStatus.asStateFlow()

    // ── Capture entries and speakers ───────────────────────────────────────
    // speakerMap maps speaker ids to names; speakerDrafts holds the speaker
    // editor inputs.
    private val _captureEntries = MutableStateFlow<List<MeetingTranscriptEntry>>(emptyList())
    val captureEntries: StateFlow<List<MeetingTranscriptEntry>> = _captureEntries.asStateFlow()
    private val _speakerMap = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * Maps speaker keys such as speaker_1 to display names. startMeetingCaptureInternal empties
     * it, and closeOutMeeting writes the labelled map back before committing.
     */
    val speakerMap: StateFlow<Map<String, String>> = _speakerMap.asStateFlow()
    private val _speakerDrafts = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * syncSpeakerDrafts adds a draft only for speaker keys that have none yet, so text already
     * typed is never overwritten by a refresh.
     */
    val speakerDrafts: StateFlow<Map<String, String>> = _speakerDrafts.asStateFlow()
    private val _skipSpeakerConfirm = MutableStateFlow(false)
    /**
     * Passed unchanged to MeetingCloseoutService.closeOut as skipSpeakerConfirm.
     */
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
    /**
     * If the billing load fails, this becomes a BillingInfo built from the error message, or from
     * a fixed fallback text when the message is null.
     */
    val billing: StateFlow<BillingInfo> = _billing.asStateFlow()
    private val _billingLoaded = MutableStateFlow(false)
    val billingLoaded: StateFlow<Boolean> = _billingLoaded.asStateFlow()

    // ── App Settings ───────────────────────────────────────────────────────
    private val _appSettings = MutableStateFlow(AppSettings.load(getApplication()))
    /**
     * Each updater below copies this value, saves the copy through AppSettings.save and only then
     * publishes it.
     */
    val appSettings: StateFlow<AppSettings> = _appSettings.asStateFlow()
    private val _debugLog = MutableStateFlow(DebugStore.load(getApplication()))
    /**
     * Set to null after clearDebugLog. Each sync reloads it after its trace completes.
     */
    val debugLog = _debugLog.asStateFlow()

    // AI-backend drafting state, starting from the saved settings.
    private val _draftAiKind = MutableStateFlow(_appSettings.value.kind())
    /**
     * Starts from the saved provider kind and returns to it on sign-out. It changes the saved
     * settings only when saveAiSettings runs.
     */
    val draftAiKind = _draftAiKind.asStateFlow()
    private val _draftApiKey = MutableStateFlow("")
    /**
     * Cleared whenever a key is written to AiKeyStore, by clearAiKey and on sign-out.
     */
    val draftApiKey: StateFlow<String> = _draftApiKey.asStateFlow()
    private val _aiStatusMessage = MutableStateFlow<String?>(null)
    val aiStatusMessage: StateFlow<String?> = _aiStatusMessage.asStateFlow()

    /**
     * A plain list, not a flow. bootstrap and applySpaces set it, and most methods use it both as
     * the fallback space list and as a guard, returning early while it is empty.
     */
    internal var spaceIds: List<String> = emptyList()

    private var companionPollJob: Job? = null
    /**
     * Tracks only the periodic loop started by startIndexSync. The one-off forced cycle launched
     * beside it is not tracked.
     */
    private var indexSyncJob: Job? = null

    // ---- Topic catalog search ----
    private var catalogSearchJob: Job? = null

    // ---- People tab search ----
    private var peopleSearchJob: Job? = null
    private var feedPollJob: Job? = null
    private var siblingPollJob: Job? = null
    /**
     * Holds a token waiting to be uploaded. It is cleared only after registerPushToken succeeds,
     * so a failed upload is retried on the next setFcmToken or bootstrap.
     */
    private var pendingFcmToken: String? = null
    private var sttPollJob: Job? = null
    /**
     * Set only when capture is waiting for the microphone permission. onMicPermissionResult
     * ignores results while it is false.
     */
    private var pendingMeetingCapture = false

    // Permission request hooks supplied by the hosting activity.
    var requestMicPermission: (() -> Unit)? = null
    var requestCalendarPermission: (() -> Unit)? = null
    // Pending consumer for a calendar pick result.
    private var pendingCalendarFill: ((String) -> Unit)? = null

    /**
     * Loads the saved IMAP draft first. bootstrap starts only for a restored session; otherwise it
     * waits for verifyOtp or the Google sign-in.
     */
    init {
        loadImapDraftFromStore()
        if (_session.value != null) viewModelScope.launch { bootstrap() }
    }

    /**
     * Publishes the token for display at once. The upload waits in uploadPushTokenIfReady until a
     * device id is known.
     */
    fun setFcmToken(token: String) {
        _fcmToken.value = token
        pendingFcmToken = token
        viewModelScope.launch { uploadPushTokenIfReady() }
    }

    /**
     * Failures from auth.sendOtp propagate to the caller, so the status line is set only after the
     * code was sent.
     */
    suspend fun sendOtp(email: String) {
        auth.sendOtp(email)
        _status.value = "Check your email for a sign-in code."
    }

    /**
     * The verified session is persisted before bootstrap, because bootstrap returns at once while
     * _session is null and validSession reads it.
     */
    suspend fun verifyOtp(
        email: String,
        code: String,
    ) {
        val next = auth.verifyOtp(email, code)
        persistSession(next)
        _status.value = "Signed in as ${next.email ?: email}"
        bootstrap()
    }

    /**
     * Follows the same order as verifyOtp. The status falls back to the word Google when the
     * session has no email.
     */
    suspend fun signInWithGoogleIdToken(googleIdToken: String) {
        val session = FirebaseAuthBridge.signInWithGoogleIdToken(auth, googleIdToken)
        persistSession(session)
        _status.value = "Signed in as ${session.email ?: "Google"}"
        bootstrap()
    }

    /**
     * The sibling, index and feed jobs are cancelled first, so their loops do not start requests
     * as the session is cleared. The current session is captured, so the server sign-out can use
     * its token in the background; any failure there is ignored.
     */
    fun signOut() {
        siblingPollJob?.cancel()
        indexSyncJob?.cancel()
        feedPollJob?.cancel()
        val current = _session.value
        if (current != null) {
            viewModelScope.launch {
                runCatching { auth.signOut(current.accessToken) } // the session is cleared here either way
            }
        }
        // Local stores are cleared synchronously, so a relaunch starts signed out even while the
        // server call is still pending.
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
        // App settings are reloaded from storage rather than reset, and the draft AI kind follows
        // them.
        _appSettings.value = AppSettings.load(getApplication())
        _draftAiKind.value = _appSettings.value.kind()
        _draftApiKey.value = ""
        _aiStatusMessage.value = null
        _status.value = "Signed out"
    }

    /**
     * Unlike most methods here, failures propagate to the caller, whether they come from
     * validSession or from the import. The finally block resets e2eeBusy either way.
     */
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

    /**
     * Failures, including a missing session, end up as the status text rather than reaching the
     * caller.
     */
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

    /**
     * refreshE2EEDevices launches its own coroutine, so e2eeBusy goes back to false before the
     * refreshed device list arrives.
     */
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

    /**
     * Runs the same check as the 30-second loop. pollSiblingOnce returns at once unless a sibling
     * is awaited and spaces are known.
     */
    fun pollSiblingUnlockNow() {
        viewModelScope.launch { pollSiblingOnce() }
    }

    /**
     * Blank input is ignored, and the field is cleared only if importRecovery did not throw.
     * Failures reach the status line through this catch.
     */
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

    /**
     * loadOrCreate creates the device identity on first use. The same fingerprint is sent with the
     * push token registration.
     */
    fun localDeviceFingerprint(): String =
        ThreadPoolCrypto.DeviceIdentity.loadOrCreate(getApplication()).fingerprint

    fun hasRecoveryBackup(): Boolean =
        SpaceKeyStore.savedRecoverySecret(getApplication()) != null

    /**
     * The wake kind is recorded even when signed out, but the sync runs only with a session. A
     * null kind is passed to the runner as an empty string and shown as a question mark.
     */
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
                        // For a sibling_provision wake, the sibling poll runs before this text is
                        // assigned. Any status that applyBootstrap writes during the poll is
                        // therefore replaced by this message.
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
                        // A skipped run is reported only for an index_sync wake while background
                        // ingest is off. Other skipped runs leave the status unchanged.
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

    /**
     * Each step needs the previous one: the spaces come from me, the client is scoped to the
     * active space, and the E2EE bootstrap then works on spaceIds. Any exception ends the method
     * with its message as the status, and the push token upload and billing load are then skipped.
     */
    private suspend fun bootstrap() {
        if (_session.value == null) return
        try {
            val s = validSession()
            // A job still in flight at sign-out may have scoped the client to the last user's space.
            auth.setSpaceId(null)
            val me = ThreadPoolAPI.me(auth, s)
            _spaces.value = me.spaces
            spaceIds = SpaceOnboarding.spaceIds(me.spaces)
            // Keep the space the user is in (e.g. one just created); else the first.
            _activeSpaceId.value = _activeSpaceId.value?.takeIf { it in spaceIds } ?: spaceIds.firstOrNull()
            auth.setSpaceId(_activeSpaceId.value)
            val boot = E2EEService.bootstrap(getApplication(), auth, s, spaceIds)
            applyBootstrap(boot)
            // With no spaces, the onboarding status replaces the status written by applyBootstrap.
            // Its second argument is false only when the bootstrap waits for a sibling.
            if (spaceIds.isEmpty()) {
                _status.value = SpaceOnboarding.signedInStatus(
                    0,
                    !boot.waitingForSibling,
                )
            }
            // This runs after applyBootstrap has set the device id, so a token that arrived before
            // sign-in can be uploaded now.
            uploadPushTokenIfReady()
            loadBilling()
        } catch (e: Exception) {
            _status.value = e.message
        }
    }

    /**
     * The in-process loop and the platform periodic schedule follow the same condition: background
     * ingest is on and no sibling is awaited. Cancelling indexSyncJob first means that turning the
     * setting off stops the loop as well as the schedule.
     */
    private fun applyBackgroundSyncSchedule() {
        indexSyncJob?.cancel()
        if (_deviceCaps.value.backgroundIngestEnabled && !_waitingForSibling.value) {
            BackgroundSyncScheduler.schedulePeriodic(getApplication())
            startIndexSync()
        } else {
            BackgroundSyncScheduler.cancelPeriodic(getApplication())
        }
    }

    /**
     * The capabilities are saved before they are published, and the schedule is applied at once.
     * Toggling background ingest therefore starts or stops the sync without waiting for a restart.
     */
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

    /**
     * clampPollInterval bounds the stored value, and the feed poll restarts so the new interval
     * takes effect. Whatever the stored value, startFeedPoll waits at least 30 seconds between
     * ticks.
     */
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

    /**
     * The orphan check is based on the connected rows in _integrations as they are at this moment.
     */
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

    /**
     * The COMPANY kind never stores a key. For other kinds, a blank field keeps whatever key is
     * already stored. The provider choice is saved either way, without a test call.
     */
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

    /**
     * Deletes the key of the draft kind, which can differ from the kind currently saved in the
     * settings.
     */
    fun clearAiKey() {
        AiKeyStore.delete(getApplication(), _draftAiKind.value)
        _draftApiKey.value = ""
        _aiStatusMessage.value = "Key cleared from secure storage."
    }

    /**
     * Builds the provider the same way resolveMeetingAiProvider does, but from the draft kind and
     * typed key rather than the saved settings. The status ends as OK with the model name, or as
     * the error message.
     */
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
                    // The stored key is used only when the trimmed field is empty. If no key is
                    // stored either, the null result raises an AuthException naming the provider.
                    val key = inputKey.ifEmpty {
                        AiKeyStore.load(getApplication(), kind)
                    } ?: throw AuthException("${kind.label} requires an API key.")
                    AiProviderResolver.resolve(kind, key, vertex)
                }
                // Sends a minimal JSON-only prompt. A successful reply proves the session,
                // provider and key work together, and it also reports the model that answered.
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

    /**
     * billingLoaded becomes true after either outcome. A failed load still counts as loaded, with
     * the error text carried inside BillingInfo.
     */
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

    /**
     * Asks the server for a checkout URL that carries success and cancel return links into the
     * app's billing return path. handleBillingReturn reads those links, and the URL opens outside
     * the app.
     */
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

    /**
     * Both outcomes reload billing, because the plan may have changed either way. A URI with no
     * recognised outcome is ignored.
     */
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

    /**
     * The Application context has no task of its own, so Android requires FLAG_ACTIVITY_NEW_TASK
     * to start an activity from it.
     */
    private fun openExternalUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val context: Context = getApplication()
        context.startActivity(intent)
    }

    /**
     * Passing null selects the overview. No server activation happens, and the auth client keeps
     * its space. The feed is loaded for every space, while the catalog still falls back to the
     * first space.
     */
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
                // The open topic and person belong to the old space, so they are closed before the
                // new space is applied.
                _selectedTopic.value = null
                _selectedPerson.value = null
                // applySpaces ends with refreshIndexStats, which reloads the feed, catalog and
                // people for the newly active space.
                applySpaces(result.spaces, spaceId)
                reloadIntegrations()
                reloadEmailSkips()
            }.onFailure { error -> _status.value = error.message }
        }
    }

    /**
     * Reads the skip list from local storage synchronously. It returns without touching the list
     * when no space is known.
     */
    fun reloadEmailSkips() {
        // Falls back to the first known space when none is active.
        val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull() ?: return
        _settingsEmailSkips.value = EmailSenderSkipStore.settingsListed(getApplication(), spaceId)
    }

    /**
     * The action exempt removes the skip. Any other action string puts the sender back on the skip
     * list with a fixed reason, and the list is then re-read.
     */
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

    /**
     * The created id is preferred, then the server's active id. bootstrap then runs again so keys
     * exist for the new space, and it keeps that space active because it is now in spaceIds.
     */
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
        // The coroutine body is AppViewModelRenameSpaceClosure, built with the new name, this view
        // model and the space id.
        viewModelScope.launch(block = AppViewModelRenameSpaceClosure(name, this, id))
    }

    fun deleteSpace(id: String) {
        viewModelScope.launch {
            runCatching {
                val current = validSession()
                val result = ThreadPoolAPI.spaceAction(auth, current, "delete", id = id)
                // If the deleted space was active, applySpaces moves to the server's active id, or
                // to the first remaining row.
                applySpaces(result.spaces, result.activeSpaceId)
            }.onFailure { error -> _status.value = error.message }
        }
    }

    /**
     * For example, with rows [a, b, c]: preferActiveId c gives c. A preferred x that is not
     * listed, with b current, keeps b. If both are missing, a is chosen, and empty rows give null.
     * The result is saved to AppSpaceStore and applied to the auth client.
     */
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

    /**
     * Runs one forced index cycle over every space. The call is skipped silently while a sibling
     * is awaited or no spaces are known.
     */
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

    /**
     * The vendor syncs share one pattern. They guard, clear the failed flag, show a starting
     * message and scope the client. The ingest then runs inside IngestDebug.trace, whose
     * onProgress callback updates the message and whose result becomes both message and status.
     */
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
                ) { emit -> ingestSlackSpace(auth, current, spaceId, resync, emit) }
                // The debug log is reloaded after the trace, so the settings view shows this run's
                // log.
                refreshDebugLog()
                _slackSyncMessage.value = msg
                _status.value = msg
                // The vendor is marked as synced only on success. A failure sets the failed flag,
                // and the message is styled as an error.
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

    /**
     * Follows the same steps as syncSlack, with the GitHub flags, the github trace kind and the
     * GitHub ingest.
     */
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
                ) { emit -> ingestGitHubSpace(auth, current, spaceId, resync, emit) }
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

    // Runs the Slack ingest for one space; its progress lines go to [emit] (the debug trace and the Slack sync message).
    private suspend fun ingestSlackSpace(
        auth: SupabaseAuthClient,
        session: AuthSession,
        spaceId: String,
        resync: Boolean,
        emit: (String) -> Unit,
    ): String = SlackIngestService.sync(getApplication(), auth, session, spaceId, resync, emit)

    // Runs the GitHub ingest for one space; its progress lines go to [emit] (the debug trace and the GitHub sync message).
    private suspend fun ingestGitHubSpace(
        auth: SupabaseAuthClient,
        session: AuthSession,
        spaceId: String,
        resync: Boolean,
        emit: (String) -> Unit,
    ): String = GitHubIngestService.sync(getApplication(), auth, session, spaceId, resync, emit)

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
                // The session is refreshed before the client is scoped to the space, matching the
                // order the other syncs use.
                val session = validSession()
                auth.setSpaceId(spaceId)
                val message = IngestDebug.trace(
                    getApplication(),
                    "jira",
                    resync,
                    onProgress = { _jiraSyncMessage.value = it },
                    block = { emit -> ingestJiraSpace(session, spaceId, resync, emit) },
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
                // Uses the google trace kind. The progress lines and the final text go to the
                // Google message and the status, as in the other syncs.
                val message = IngestDebug.trace(
                    getApplication(),
                    "google",
                    resync,
                    onProgress = { _googleSyncMessage.value = it },
                    block = { emit -> ingestGoogleSpace(session, spaceId, resync, emit) },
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

    // Runs the Jira ingest for one space; its progress lines go to [emit] (the debug trace and the Jira sync message).
    private suspend fun ingestJiraSpace(session: AuthSession, spaceId: String, resync: Boolean, emit: (String) -> Unit): String =
        JiraIngestService.sync(getApplication(), auth, session, spaceId, resync, emit)

    // Runs the Google ingest for one space; its progress lines go to [emit] (the debug trace and the Google sync message).
    private suspend fun ingestGoogleSpace(session: AuthSession, spaceId: String, resync: Boolean, emit: (String) -> Unit): String =
        GoogleIngestService.syncGoogleAccount(getApplication(), auth, session, spaceId, resync, emit)

    /**
     * The IMAP setters replace the draft with a copy, so observers of imapDraft see every edit.
     */
    fun setImapHost(value: String) { _imapDraft.value = _imapDraft.value.copy(host = value) }

    /**
     * Text that is not a number is ignored, so the draft keeps its last valid port while the field
     * holds partial input such as an empty string.
     */
    fun setImapPort(value: String) {
        value.toIntOrNull()?.let { port -> _imapDraft.value = _imapDraft.value.copy(port = port) }
    }

    fun setImapTls(value: String) { _imapDraft.value = _imapDraft.value.copy(tls = value) }

    fun setImapUsername(value: String) { _imapDraft.value = _imapDraft.value.copy(username = value) }

    fun setImapPasswordField(value: String) { _imapPassword.value = value }

    fun toggleImapEditing() { _imapEditing.value = !_imapEditing.value }

    /**
     * A preset replaces the whole draft, including any username typed before.
     */
    fun applyFastmailPreset() { _imapDraft.value = ImapConnectionSettings.fastmailPreset }

    fun applyIcloudPreset() { _imapDraft.value = ImapConnectionSettings.icloudPreset }

    /**
     * With nothing stored, the current draft, the preset at first launch, is kept.
     */
    private fun loadImapDraftFromStore() {
        ImapSettingsStore.load(getApplication())?.let { saved -> _imapDraft.value = saved }
    }

    /**
     * For example, a typed value of "  pw " resolves to "pw", while a blank field falls back to
     * the stored password, or to null if none is stored.
     */
    private fun resolvedImapPassword(): String? {
        val fromField = _imapPassword.value.trim()
        if (fromField.isNotEmpty()) return fromField
        return ImapPasswordStore.load(getApplication())
    }

    /**
     * Validates the draft and opens a live connection without saving anything. The outcome goes
     * only to the IMAP status line.
     */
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

    /**
     * The steps run in order: validate, test the connection, store the password and settings on
     * the device, then save the connection on the server. Because they are stored first, a failed
     * server save still leaves the password and settings on the device.
     */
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
                // A non-empty email replaces the username before saving. With an empty email, the
                // typed username is kept.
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

    /**
     * The local password and settings are removed first. disconnectIntegration then launches its
     * own coroutine for the server call and the integrations reload.
     */
    fun disconnectImap() {
        viewModelScope.launch {
            ImapPasswordStore.delete(getApplication())
            ImapSettingsStore.clear(getApplication())
            _imapPassword.value = ""
            _imapDraft.value = ImapConnectionSettings.fastmailPreset
            disconnectIntegration("imap")
        }
    }

    /**
     * Four guards each write their own message: a space must be known, the imap row must be
     * connected, and settings and a password must both be stored. The stored copies are used
     * rather than the draft or the typed field.
     */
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
                // A fresh, empty map is made for each run and passed through ingestImapSpace to
                // ImapIngestService.sync. It is dropped when this run ends.
                val uidOverrides = mutableMapOf<String, List<Int>>()
                val message =
                    IngestDebug.trace(getApplication(), "imap", resync, { _imapSyncMessage.value = it }) { emit ->
                        ingestImapSpace(current, spaceId, settings, password, uidOverrides, resync, emit)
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

    // Runs the IMAP ingest for one space; [uidOverrides] is the folder → UID map the ingest fills; progress goes to [emit].
    private suspend fun ingestImapSpace(
        session: AuthSession,
        spaceId: String,
        settings: ImapConnectionSettings,
        password: String,
        uidOverrides: MutableMap<String, List<Int>>,
        resync: Boolean,
        emit: (String) -> Unit,
    ): String = ImapIngestService.sync(
        getApplication(), auth, session, spaceId, settings, password, uidOverrides, resync, emit,
    )

    /**
     * This is the single place where bootstrap, recovery and sibling-poll results switch the view
     * model between waiting and ready.
     */
    private fun applyBootstrap(result: E2EEService.BootstrapResult) {
        _deviceId.value = result.deviceId
        _waitingForSibling.value = result.waitingForSibling
        // A result without a secret leaves any earlier secret visible.
        result.newRecoverySecret?.let { _newRecoverySecret.value = it }

        // In the waiting state, the jobs that would call the server with keys not yet available
        // are stopped, and the sibling poll takes over.
        if (result.waitingForSibling) {
            indexSyncJob?.cancel()
            feedPollJob?.cancel()
            startSiblingPoll()
            _status.value = "Waiting for another device to provision keys…"
        } else {
            // In the ready state, the sibling poll is cancelled. When this runs from inside that
            // poll, it cancels its own job; the rest of this branch has no suspension point, so it
            // still completes.
            siblingPollJob?.cancel()
            _status.value = "E2EE ready"
            // Connected integrations and e-mail skips first, so the syncs below see them.
            reloadIntegrations()
            reloadEmailSkips()
            applyBackgroundSyncSchedule()
            startFeedPoll()
            refreshIndexStats() // the feed poll's first tick is a whole interval away
        }
    }

    /**
     * Starts two coroutines. The loop receives closures that supply the current session, spaceIds,
     * sibling state and vendor sync on each cycle. A one-off forced cycle runs beside it and is
     * not tracked by indexSyncJob.
     */
    private fun startIndexSync() {
        indexSyncJob?.cancel()
        if (!_deviceCaps.value.backgroundIngestEnabled) return
        indexSyncJob = viewModelScope.launch {
            indexSync.runPeriodicLoop(
                auth = auth,
                sessionProvider = AppViewModelIndexSyncSessionClosure(this@AppViewModel),
                spaceIdsProvider = AppViewModelIndexSyncSpaceIdsClosure(this@AppViewModel),
                waitingForSibling = AppViewModelIndexSyncWaitingForSiblingClosure(this@AppViewModel),
                vendorSync = AppViewModelIndexSyncVendorSyncClosure(this@AppViewModel)
            )
        }
        viewModelScope.launch {
            try {
                indexSync.runCycle(auth, validSession(), spaceIds, force = true)
                refreshIndexStats()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _status.value = e.message
            }
        }
    }

    /**
     * For example, pollIntervalSeconds 15 gives 30,000 ms, and 120 gives 120,000 ms. The loop body
     * is AppViewModelStartFeedPollClosure, which receives the interval and this view model.
     */
    private fun startFeedPoll() {
        feedPollJob?.cancel()
        if (_waitingForSibling.value || _session.value == null) return
        val intervalMs = (_appSettings.value.pollIntervalSeconds.coerceAtLeast(30)) * 1000L
        feedPollJob = viewModelScope.launch(block = AppViewModelStartFeedPollClosure(intervalMs, this))
    }

    // --- feed

    internal fun refreshIndexStats() {
        // Re-reads the local index count, then refreshes the feed models.
        _indexEntryCount.value = indexSync.indexEntryCount(spaceIds)
        // The count above updates even when the guards below skip the network reload.
        viewModelScope.launch {
            if (_waitingForSibling.value || spaceIds.isEmpty()) return@launch
            if (_session.value == null) return@launch
            // No active space is the overview of all contributors: its feed spans every space.
            val active = _activeSpaceId.value
            // For example, an active space b loads the feed of [b] only. With no active space, the
            // feed spans every entry of spaceIds.
            val feedSpaces = active?.let { listOf(it) } ?: spaceIds
            try {
                val s = validSession()
                val feed = TopicFeedService.load(getApplication(), auth, s, feedSpaces)
                // A space (or the overview) picked while this loaded has loaded its own feed.
                if (_activeSpaceId.value == active) _feedTopics.value = feed
                // The catalog and people reloads use the active space, or the first space in the
                // overview. They are not checked against a space switch made during the load.
                loadCatalogInternal(s)
                loadPeopleInternal(s)
            } catch (_: Throwable) {
                // Keep existing UI state.
            }
        }
    }

    /**
     * The filter is published before the load so the UI shows the choice at once. A reset load
     * then starts again from offset 0.
     */
    fun setCatalogFilter(filter: String) {
        _catalogFilter.value = filter
        viewModelScope.launch {
            if (_waitingForSibling.value || spaceIds.isEmpty()) return@launch
            try { loadCatalogInternal(validSession(), reset = true) } catch (e: Throwable) { _status.value = e.message }
        }
    }

    /** Debounced search-as-you-type; each call cancels the previous pending search. */
    fun setCatalogSearch(q: String) {
        _catalogSearch.value = q
        catalogSearchJob?.cancel()
        catalogSearchJob = viewModelScope.launch {
            // For example, typing a and then ab within 250 ms cancels the first job during this
            // delay, so only ab is searched. A newer query also cancels a load already under way.
            delay(250)
            if (_waitingForSibling.value || spaceIds.isEmpty()) return@launch
            try { loadCatalogInternal(validSession(), reset = true) } catch (e: Throwable) { _status.value = e.message }
        }
    }

    fun loadMoreCatalog() {
        // Returns at once while a page is loading, or when the last page reported that no more
        // topics exist.
        if (_catalogLoadingMore.value || !_catalogHasMore.value) return
        viewModelScope.launch {
            _catalogLoadingMore.value = true
            try {
                val s = validSession()
                loadCatalogInternal(s, reset = false)
            } catch (t: Throwable) {
                _status.value = t.message
            } finally {
                _catalogLoadingMore.value = false
            }
        }
    }

    /**
     * Any merge overlay left from the previous topic is closed before loading. The loaded topic's
     * revive flag then replaces the local toggle.
     */
    fun openTopic(topicId: String) {
        viewModelScope.launch {
            // Without an active space there is nothing to open.
            val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull() ?: return@launch
            _mergeOpen.value = false
            _mergeMessage.value = null
            try {
                val s = validSession()
                auth.spaceId = spaceId
                val detail = TopicCatalogService.loadDetail(
                    getApplication(),
                    auth,
                    s,
                    spaceId,
                    topicId
                )
                _selectedTopic.value = detail
                _reviveOnActivity.value = detail.reviveOnActivity
            } catch (t: Throwable) {
                _status.value = t.message
            }
        }
    }

    /**
     * Candidates are loaded after the detail is set, because the candidate filter leaves out the
     * selected topic's id.
     */
    fun openTopicForMerge(topicId: String) {
        viewModelScope.launch {
            val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull() ?: return@launch
            try {
                val s = validSession()
                auth.spaceId = spaceId
                val detail = TopicCatalogService.loadDetail(
                    getApplication(),
                    auth,
                    s,
                    spaceId,
                    topicId
                )
                _selectedTopic.value = detail
                _reviveOnActivity.value = detail.reviveOnActivity
                _mergeOpen.value = true
                _mergeTargetId.value = ""
                loadMergeCandidatesInternal()
            } catch (t: Throwable) {
                _status.value = t.message
            }
        }
    }

    /**
     * Uses the spaceId given by the feed item rather than the active space. With stayUnfollowed
     * the topic is sent with revive off; otherwise it uses the app's revive setting.
     */
    fun unfollowFeedTopic(topicId: String, spaceId: String, stayUnfollowed: Boolean = false) {
        viewModelScope.launch {
            try {
                val s = validSession()
                auth.spaceId = spaceId
                val revive = if (stayUnfollowed) false else _appSettings.value.reviveUnfollowedOnActivity
                ThreadPoolAPI.topicFollow(auth, s, topicId, following = false, reviveOnActivity = revive)
                refreshIndexStats()
            } catch (t: Throwable) {
                _status.value = t.message
            }
        }
    }

    /**
     * The buckets are computed anew on each call from the current feed list. Nothing is cached.
     */
    fun feedBuckets(): FeedBuckets<FeedTopic> = bucketFeedItems(_feedTopics.value)

    fun closeTopic() {
        _selectedTopic.value = null
        _mergeOpen.value = false
        _mergeTargetId.value = ""
        _mergeMessage.value = null
    }

    fun setMergeTargetId(id: String) {
        _mergeTargetId.value = id
    }

    /**
     * The topic and space are captured before launching, so the follow and the reload apply to the
     * topic that was open when the user acted.
     */
    fun topicFollow(following: Boolean) {
        val detail = _selectedTopic.value ?: return
        val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull() ?: return
        viewModelScope.launch {
            try {
                val s = validSession()
                auth.setSpaceId(spaceId)
                ThreadPoolAPI.topicFollow(auth, s, detail.id, following, _reviveOnActivity.value)
                reloadTopicAfterAction(s, spaceId, detail.id)
            } catch (e: Throwable) {
                _status.value = e.message
            }
        }
    }

    fun emailSkipAction(email: String, action: String, name: String? = null) {
        val detail = _selectedTopic.value ?: return
        val topicId = detail.id
        val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull() ?: return
        // The coroutine body is AppViewModelEmailSkipActionClosure, given the action, this view
        // model, the space, the sender email, the name and the topic id.
        viewModelScope.launch(
            block = AppViewModelEmailSkipActionClosure(action, this, spaceId, email, name, topicId)
        )
    }

    /**
     * The local toggle changes at once. The server is told only about a topic that is open and
     * followed, and the open detail is updated only after the server call succeeds.
     */
    fun updateReviveOnActivity(value: Boolean) {
        _reviveOnActivity.value = value
        val detail = _selectedTopic.value ?: return
        if (!detail.following) return
        val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull() ?: return
        viewModelScope.launch {
            try {
                val s = validSession()
                auth.setSpaceId(spaceId)
                ThreadPoolAPI.topicFollow(auth, s, detail.id, true, value)
                _selectedTopic.value = detail.copy(reviveOnActivity = value)
            } catch (e: Throwable) {
                _status.value = e.message
            }
        }
    }

    fun beginMerge() {
        viewModelScope.launch {
            _mergeOpen.value = true
            _mergeTargetId.value = ""
            _mergeMessage.value = null
            loadMergeCandidatesInternal()
        }
    }

    fun cancelMerge() { _mergeOpen.value = false }

    /**
     * The space's E2EE SDK is required first, so nothing is merged on the server when its keys are
     * missing. The server merge, the AI session, title and summary generation on the IO
     * dispatcher, the embedding and the rollup write then follow in that order.
     */
    private suspend fun mergeTopicsWithRollup(
        s: AuthSession,
        spaceId: String,
        keepId: String,
        dropId: String,
    ): FinalizeTopicResult {
        val sdk = SpaceKeyStore.sdk(getApplication(), spaceId)
            ?: throw AuthException("E2EE SDK unavailable \u2014 unlock another device or use recovery")

        val merge = ThreadPoolAPI.topicMerge(auth, s, keepId, dropId)
        val vertexSession = ThreadPoolAPI.vertexSession(auth, s)
        val finalized = withContext(Dispatchers.IO) { VertexClient.finalizeTopic(
            priorTitle = merge.priorTitle,
            incomingTitle = "Merged topic",
            summaries = merge.memberSummaries.distinct(),
            session = vertexSession,
        ) }
        // A failed embedding falls back to an empty vector instead of aborting the rollup
        val embedding = runCatching {
            // An empty list of embeddings gives null here, and the rollup then receives an empty
            // vector.
            withContext(Dispatchers.IO) { VertexClient.embedMany(listOf(finalized.summary), vertexSession) }.firstOrNull()
        }.getOrNull()
        ThreadPoolAPIIngest.topicRollup(
            auth = auth,
            session = s,
            topicId = merge.keepId,
            title = finalized.title,
            summary = finalized.summary,
            embedding = embedding?.toList().orEmpty(),
            sdk = sdk,
        )
        return finalized
    }

    /**
     * The open topic is kept and the chosen target is dropped into it. A failure leaves the
     * overlay open with the error in the merge message.
     */
    fun performMerge() {
        val keepId = _selectedTopic.value?.id ?: return
        val dropId = _mergeTargetId.value
        if (dropId.isBlank()) return
        // Fall back to the first known space when none is active
        val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull() ?: return
        viewModelScope.launch {
            _mergeMessage.value = "Merging…"
            try {
                val sess = validSession()
                auth.setSpaceId(spaceId)
                mergeTopicsWithRollup(sess, spaceId, keepId, dropId)
                _mergeOpen.value = false
                _mergeMessage.value = null
                _mergeTargetId.value = ""
                reloadTopicAfterAction(sess, spaceId, keepId)
            } catch (e: Throwable) {
                _mergeMessage.value = e.message
            }
        }
    }

    fun findOlder() {
        val topic = _selectedTopic.value ?: run {
            _status.value = "Select a topic first"
            return
        }
        val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull() ?: return
        viewModelScope.launch {
            _topicHistoryRunning.value = true
            // The log is restarted for each run. Each progress line from TopicHistoryRunner is
            // appended below this first line.
            _historyLog.value = listOf("Starting historical search (before 14-day sync window)…")
            try {
                val sess = validSession()
                auth.setSpaceId(spaceId)
                val result = TopicHistoryRunner.run(
                    getApplication(), auth, sess, spaceId, topic,
                    _integrations.value, { line -> _historyLog.value = _historyLog.value + line },
                )
                _historyLog.value = _historyLog.value + "Finished: ${result.ingested} ingested, ${result.skipped} skipped."
                reloadTopicAfterAction(sess, spaceId, topic.id)
            } catch (e: Exception) {
                _historyLog.value = _historyLog.value + "Error: ${e.message}"
                _status.value = e.message
            } finally {
                _topicHistoryRunning.value = false
            }
        }
    }

    /**
     * Only the first 100 topics of the all filter are offered as merge candidates.
     */
    private suspend fun loadMergeCandidatesInternal() {
        val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull() ?: return
        try {
            val sess = validSession()
            val page = TopicCatalogService.loadCatalog(
                getApplication(), auth, sess, spaceId, "all", limit = 100, offset = 0
            )
            // Every topic except the one currently selected can be merged into it
            _mergeOthers.value = page.topics.filter { it.id != _selectedTopic.value?.id }
        } catch (e: Throwable) {
            _mergeMessage.value = e.message
        }
    }

    /**
     * The catalog is reloaded first, from offset 0, so the list reflects the action. Then the
     * detail is reloaded, and its revive flag is copied to the toggle.
     */
    internal suspend fun reloadTopicAfterAction(
        session: AuthSession,
        spaceId: String,
        topicId: String,
    ) {
        loadCatalogInternal(session)
        _selectedTopic.value = TopicCatalogService.loadDetail(getApplication(), auth, session, spaceId, topicId)
        _selectedTopic.value?.let { _reviveOnActivity.value = it.reviveOnActivity }
    }

    private fun askSpaceConversations(): List<AskConversation> {
        // With no active space and no spaces, this is an empty string, which matches only
        // conversations whose spaceId is empty.
        val activeSpace = _activeSpaceId.value ?: spaceIds.firstOrNull().orEmpty()
        return _askConversations.value
            .filter { it.spaceId == activeSpace }
            .sortedWith(AppViewModelAskSpaceConversationsByUpdatedAtComparator())
    }

    /**
     * Returns null when the selected id belongs to another space, so the chat view starts empty
     * there.
     */
    fun askSelectedConversation(): AskConversation? =
        askSpaceConversations().firstOrNull { it.id == _askSelectedId.value }

    // The Ask selection is kept in the app's SharedPreferences, saved wherever it changes.
    private fun restoreAskSelection(app: Application): String? =
        app.getSharedPreferences("threadpool_ask", Context.MODE_PRIVATE).getString("selected_id", null)

    /**
     * apply writes in the background. Storing a null id removes the key in SharedPreferences, so a
     * restore then yields null.
     */
    private fun saveAskSelection() {
        getApplication<Application>().getSharedPreferences("threadpool_ask", Context.MODE_PRIVATE)
            .edit().putString("selected_id", _askSelectedId.value).apply()
    }

    private fun upsertAskConversation(conversation: AskConversation) {
        val next = _askConversations.value.toMutableList()
        val idx = next.indexOfFirst { it.id == conversation.id }
        // An existing conversation keeps its position; a new one is put first. The whole list is
        // saved on every change.
        if (idx >= 0) next[idx] = conversation else next.add(0, conversation)
        _askConversations.value = next
        AskChatStore.save(getApplication(), next)
    }

    /**
     * No conversation is created here. submitAsk makes one on the first question sent while
     * nothing is selected.
     */
    fun newAskChat() {
        _askSelectedId.value = null
        saveAskSelection()
        _askInspectorMessageId.value = null
        _askError.value = null
    }

    fun selectAskChat(id: String) {
        _askSelectedId.value = id
        saveAskSelection()
        _askInspectorMessageId.value = null
    }

    fun deleteAskChat(id: String) {
        _askConversations.value = _askConversations.value.filterNot { it.id == id }
        AskChatStore.save(getApplication(), _askConversations.value)
        if (_askSelectedId.value == id) {
            // Selects the first remaining conversation in the sorted order for the space, or null
            // when none remains.
            _askSelectedId.value = askSpaceConversations().firstOrNull()?.id
            saveAskSelection()
            _askInspectorMessageId.value = null
        }
    }

    fun submitAsk(question: String) {
        val trimmed = question.trim()
        if (trimmed.isEmpty()) return
        val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull()
        if (spaceId == null) {
            _askError.value = "No active space"
            return
        }

        // For example, a 50-character question becomes a title of its first 41 characters plus an
        // ellipsis, 42 characters in all. A question of 42 characters or fewer is used unchanged.
        val base = askSelectedConversation() ?: AskConversation(spaceId = spaceId, title = if (trimmed.length > 42) trimmed.take(41) + "…" else trimmed)
        val userMessage = AskChatMessage(role = "user", text = trimmed)
        var conversation = base.copy(updatedAt = System.currentTimeMillis(), messages = base.messages + userMessage)
        // The user message is stored and selected before the network call, so it stays in the chat
        // even if the request fails.
        upsertAskConversation(conversation)
        _askSelectedId.value = conversation.id
        saveAskSelection()

        viewModelScope.launch {
            _askLoading.value = true
            _askError.value = null
            try {
                val current = validSession()
                // The new question is left out of the history. For example, with 12 earlier
                // messages, history holds the 5th through 12th.
                val history = conversation.messages.dropLast(1).takeLast(8).map {
                    AskJudgeTurn(role = it.role, text = it.text)
                }
                // Pin the topics from the last assistant turn's topics and citations so
                // short follow-up questions still resolve against them.
                val lastAssistant = conversation.messages.dropLast(1).lastOrNull { it.role == "assistant" }
                val entryTopics = lastAssistant?.topics.orEmpty().map { it.topicId to it.title }
                val entryCitations = lastAssistant?.citations.orEmpty().map { it.topicId to it.title }
                // Only the first component of the pinned result is used, as the cited topics sent
                // with the question.
                val (answerCitedTopics) = AskMemory.pinnedTopics(entryTopics, entryCitations)
                val response = AskService.ask(getApplication(), auth, current, spaceId, trimmed, history, answerCitedTopics)
                val generatedAt = System.currentTimeMillis()
                val assistantMessage = AskChatMessage(
                    role = "assistant",
                    text = response.optString("answer", ""),
                    citations = response.toAskChatCitations(),
                    topics = response.toAskChatTopics(),
                    actions = response.toAskChatActions(),
                )
                // The answer is appended to the copy built before the request, the one that holds
                // the user message.
                val updated = conversation.copy(updatedAt = generatedAt, messages = conversation.messages + assistantMessage)
                upsertAskConversation(updated)
                _askInspectorMessageId.value = assistantMessage.id
            } catch (error: Exception) {
                _askError.value = error.message
            } finally {
                _askLoading.value = false
            }
        }
    }

    fun confirmAskAction(messageId: String, actionId: String) {
        // The action is marked as confirming before launching. A message or action not found in
        // the selected chat returns null and ends the call.
        val action = updateAskAction(messageId, actionId) { it.copy(status = "confirming", resultMessage = null) } ?: return
        val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull() ?: return
        viewModelScope.launch {
            try {
                val current = validSession()
                auth.setSpaceId(spaceId)
                val keep = action.keepId
                val drop = action.dropId
                if (action.type == "merge" && keep != null && drop != null) {
                    val result = mergeTopicsWithRollup(current, spaceId, keep, drop)
                    val title = result.title.ifEmpty { action.keepTitle ?: "topic" }
                    applyAskMergeToMessage(messageId, keep, listOf(drop), title)
                    updateAskAction(messageId, actionId) {
                        it.copy(status = "done", resultMessage = "Merged into “$title”.")
                    }
                } else if (action.type == "choose_keep" && keep != null) {
                    // Each drop is merged into the keeper one at a time, and the title of the last
                    // rollup that returns a non-empty one is used. With no drops, the action goes
                    // back to proposed.
                    val drops = action.threadIds.filter { it != keep }
                    if (drops.isEmpty()) {
                        updateAskAction(messageId, actionId) { it.copy(status = "proposed") }
                        return@launch
                    }
                    var title = action.keepTitle ?: "topic"
                    for (d in drops) {
                        val r = mergeTopicsWithRollup(current, spaceId, keep, d)
                        if (r.title.isNotEmpty()) title = r.title
                    }
                    // For example, with candidateIds [x, y, z], candidateTitles [X, Y, Z] and
                    // drops [z], the message lists Z. An id missing from the candidates is shown
                    // as the id itself.
                    val candidateTitles = drops.map { id ->
                        val ids = action.candidateIds ?: emptyList()
                        ids.indexOf(id).let { i -> if (i in ids.indices) action.candidateTitles?.getOrNull(i) ?: id else id }
                    }
                    applyAskMergeToMessage(messageId, keep, drops, title)
                    updateAskAction(messageId, actionId) {
                        it.copy(status = "done", resultMessage = "Merged ${candidateTitles.joinToString(", ")} into “$title”.")
                    }
                } else if (action.type == "split" && action.topicId != null && action.threadIds.isNotEmpty()) {
                    ThreadPoolAPI.topicSplit(auth, current, action.topicId, action.threadIds)
                    updateAskAction(messageId, actionId) { it.copy(status = "done", resultMessage = "Split into a new topic.") }
                } else {
                    // An action with a missing keeper, topic or thread list returns to proposed
                    // instead of failing.
                    updateAskAction(messageId, actionId) { it.copy(status = "proposed") }
                }
            } catch (e: Exception) {
                updateAskAction(messageId, actionId) {
                    it.copy(status = "failed", resultMessage = e.message ?: "Failed")
                }
            }
        }
    }

    fun dismissAskAction(messageId: String, actionId: String) {
        updateAskAction(messageId, actionId) { it.copy(status = "dismissed") }
    }

    /**
     * Merge picker in a chat: choose which candidate survives; every other thread id becomes a drop.
     */
    fun selectAskMergeKeep(messageId: String, actionId: String, keepId: String) {
        // For example, with keepId a and threadIds [b, c], choosing b gives keepId b and threadIds
        // [c, a]. The old keeper becomes a drop, and the title is Topic when b has no title.
        updateAskAction(messageId, actionId) { action ->
            val ids = action.candidateIds ?: emptyList()
            val titles = action.candidateTitles ?: emptyList()
            val i = ids.indexOf(keepId)
            val title = if (i >= 0 && i < titles.size) titles[i] else "Topic"
            action.copy(
                keepId = keepId,
                keepTitle = title,
                threadIds = (action.threadIds + listOfNotNull(action.keepId)).filter { it != keepId },
            )
        }
    }

    /** Multi-select variant: toggle whether a topic is among the drops; the keeper is left alone. */
    fun toggleAskMergeDrop(messageId: String, actionId: String, topicId: String) {
        // The keeper is never added to the drops. Toggling it returns the action unchanged.
        updateAskAction(messageId, actionId) { action ->
            if (action.keepId == topicId) return@updateAskAction action
            val next = if (action.threadIds.contains(topicId)) {
                action.threadIds - topicId
            } else {
                action.threadIds + topicId
            }
            action.copy(threadIds = next)
        }
    }

    /** Replaces one action of a message in the selected conversation; returns the new action, or null if not found. */
    private fun updateAskAction(
        messageId: String,
        actionId: String,
        mutate: (AskChatAction) -> AskChatAction,
    ): AskChatAction? {
        // Only the selected conversation is searched. After switching chats, an update for a
        // message in another chat returns null and changes nothing.
        val convo = askSelectedConversation() ?: return null
        val mi = convo.messages.indexOfFirst { it.id == messageId }
        if (mi < 0) return null
        val ai = convo.messages[mi].actions.indexOfFirst { it.id == actionId }
        if (ai < 0) return null
        val updatedAction = mutate(convo.messages[mi].actions[ai])
        val actions = convo.messages[mi].actions.toMutableList().apply { set(ai, updatedAction) }
        val messages = convo.messages.toMutableList().apply { set(mi, get(mi).copy(actions = actions)) }
        upsertAskConversation(convo.copy(updatedAt = System.currentTimeMillis(), messages = messages))
        return updatedAction
    }

    /**
     * Leaves the conversation unchanged when the message is missing. Otherwise the conversation is
     * saved with a new updatedAt.
     */
    private fun updateAskMessage(messageId: String, transform: (AskChatMessage) -> AskChatMessage) {
        val convo = askSelectedConversation() ?: return
        val mi = convo.messages.indexOfFirst { it.id == messageId }
        if (mi < 0) return
        val messages = convo.messages.mapIndexed { i, m -> if (i == mi) transform(m) else m }
        upsertAskConversation(convo.copy(updatedAt = System.currentTimeMillis(), messages = messages))
    }

    /** After a merge succeeds in chat, fold the merged topics' citations and chips into the keeper. */
    private fun applyAskMergeToMessage(messageId: String, keepId: String, dropIds: List<String>, newTitle: String) {
        // For example, if citations for keep and drop quote 10 and 40 characters, both are
        // removed, and one keeper citation with the 40-character quote and the new title is
        // appended. If no citation touched a merged topic, the keeper citation has an empty quote.
        val touched = (dropIds + keepId).toSet()
        updateAskMessage(messageId) { m ->
            var canonical: AskChatCitation? = null
            val kept = m.citations.filter { c ->
                if (c.topicId !in touched) return@filter true
                val best = canonical
                if (best == null || c.quote.length > best.quote.length) canonical = c
                false
            }
            val merged = ArrayList(kept)
            merged.add(AskChatCitation(keepId, newTitle, canonical?.quote.orEmpty()))
            val topics = m.topics.filter { it.topicId !in touched } + AskChatTopicRef(keepId, newTitle)
            m.copy(citations = merged, topics = topics)
        }
        _askInspectorMessageId.value = messageId
    }

    /**
     * Unlike the catalog filter, the people filter has no sibling or empty-space guard.
     * loadPeopleInternal itself returns when no space is known.
     */
    fun setPeopleFilter(filter: String) {
        _peopleFilter.value = filter
        viewModelScope.launch {
            runCatching {
                val s = validSession()
                loadPeopleInternal(s)
            }.onFailure { _status.value = it.message }
        }
    }

    fun setPeopleSearch(q: String) {
        _peopleSearch.value = q
        peopleSearchJob?.cancel()
        peopleSearchJob = viewModelScope.launch {
            // Debounce: a newer query cancels this job before the load starts.
            delay(250L)
            runCatching {
                val s = validSession()
                loadPeopleInternal(s)
            }.onFailure { _status.value = it.message }
        }
    }

    /**
     * A null SDK is passed on as it is. The call fails only when no space is known or the load
     * itself throws.
     */
    fun openPerson(idOrName: String) {
        viewModelScope.launch {
            runCatching {
                val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull()
                    ?: error("No active space")
                val sdk = SpaceKeyStore.sdk(getApplication(), spaceId)
                val s = validSession()
                _selectedPerson.value = PeopleService.loadDetail(auth, s, spaceId, sdk, idOrName)
            }.onFailure { _status.value = it.message }
        }
    }

    fun closePerson() { _selectedPerson.value = null }

    // ── Meeting calendar prefill ────────────────────────────────────────────

    /**
     * Read the device calendar's next upcoming event and pass a meeting
     * context string built from it to [onFilled].
     *
     * - Permission already granted → runs immediately.
     * - Permission missing → stores [onFilled] and invokes the
     *   [requestCalendarPermission] lambda; if none is set, publishes
     *   "Calendar permission required" to the calendar status.
     */
    fun fillMeetingFromCalendar(onFilled: (String) -> Unit) {
        val ctx = getApplication<Application>()
        if (MeetingAndroidPermissions.hasCalendarPermission(ctx)) {
            fillMeetingFromCalendarInternal(onFilled)
        } else {
            // Park the callback and ask for the permission.
            // onCalendarPermissionResult is called when the user responds.
            pendingCalendarFill = onFilled
            requestCalendarPermission?.invoke()
                ?: run { _meetingCalendarStatus.value = "Calendar permission required" }
        }
    }

    /**
     * Called when the calendar permission request completes.
     * If [granted] and there is a pending callback, fires it. If not
     * granted, publishes a denial message.
     */
    fun onCalendarPermissionResult(granted: Boolean) {
        // The callback is taken and cleared before the check, so a repeated result cannot fire it
        // twice.
        val cb = pendingCalendarFill
        pendingCalendarFill = null
        if (granted) {
            if (cb != null) fillMeetingFromCalendarInternal(cb)
        } else {
            _meetingCalendarStatus.value = "Calendar permission denied — enable in Settings"
        }
    }

    /**
     * Any earlier calendar message is cleared first. Errors from reading the calendar or from the
     * callback itself end up in the calendar status.
     */
    private fun fillMeetingFromCalendarInternal(onFilled: (String) -> Unit) {
        viewModelScope.launch {
            _meetingCalendarStatus.value = null
            runCatching {
                val next = MeetingCalendarReader.upcomingEvent(getApplication())
                onFilled(MeetingCalendarContext.formatContext(next))
            }.onFailure { _meetingCalendarStatus.value = it.message }
        }
    }

    /**
     * The old text and error are cleared before generating, so a failure never shows a brief from
     * an earlier run.
     */
    fun submitPrebrief(context: String) {
        viewModelScope.launch {
            if (!_deviceCaps.value.meetingEnabled) {
                _prebriefError.value = "Enable Meeting in Settings → Preferences"
                return@launch
            }
            val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull()
            if (spaceId == null) {
                _prebriefError.value = "No active space"
                return@launch
            }
            _prebriefLoading.value = true
            _prebriefError.value = null
            _prebriefText.value = null
            try {
                val s = validSession()
                _prebriefText.value = MeetingPrebriefService.generate(
                    getApplication<Application>(),
                    auth,
                    s,
                    spaceId,
                    context
                )
            } catch (e: Exception) {
                _prebriefError.value = e.message
            } finally {
                _prebriefLoading.value = false
            }
        }
    }

    fun setCompanionSessionId(value: String) { _companionSessionId.value = value }

    /**
     * Any earlier poll is cancelled, so only one loop polls. Each turn polls once and then waits 3
     * seconds before checking the flag again.
     */
    fun startCompanion() {
        if (!_deviceCaps.value.meetingEnabled) {
            _companionError.value = "Enable Meeting in Settings → Preferences"
            return
        }
        val sid = _companionSessionId.value.trim()
        if (sid.isEmpty()) {
            _companionError.value = "Enter a session ID from your desktop"
            return
        }
        _companionListening.value = true
        _companionError.value = null
        companionPollJob?.cancel()
        // Poll the companion session every 3 seconds while listening is on
        companionPollJob = viewModelScope.launch {
            while (_companionListening.value) {
                pollCompanionOnce()
                delay(3000)
            }
        }
    }

    /**
     * Clearing the flag and cancelling the job together stop the loop even during its 3-second
     * wait.
     */
    fun stopCompanion() {
        _companionListening.value = false
        companionPollJob?.cancel()
        companionPollJob = null
    }

    /**
     * When the microphone permission is missing, the request is parked. If no request hook is set,
     * the status reports the missing permission instead.
     */
    fun startMeetingCapture() {
        val app = getApplication<Application>()
        if (!MeetingAndroidPermissions.hasMicPermission(app)) {
            pendingMeetingCapture = true
            requestMicPermission?.invoke() ?: run {
                _captureStatus.value = "Microphone permission required"
            }
            return
        }
        startMeetingCaptureInternal()
    }

    /**
     * Only a result for a capture this class asked for is acted on, and that request is then
     * cleared.
     */
    fun onMicPermissionResult(granted: Boolean) {
        if (!pendingMeetingCapture) return
        pendingMeetingCapture = false
        if (granted) startMeetingCaptureInternal()
        else _captureStatus.value = "Microphone permission denied — enable in Settings"
    }

    /**
     * The capture service starts before the audio adapter. If the service is not listening after
     * start, nothing else runs. If the adapter fails, the service is stopped again.
     */
    private fun startMeetingCaptureInternal() {
        if (_companionSessionId.value.trim().isEmpty()) {
            _companionSessionId.value = audioAdapter.sessionId
        }
        meetingCapture.start(getApplication())
        if (!meetingCapture.isListening) {
            _captureStatus.value = "Enable Meeting in Settings → Preferences"
            return
        }
        // The return inside onFailure leaves the whole method, because onFailure is inline, so the
        // speaker state below is not reset after a failed start.
        audioAdapter.runCatching { start(getApplication()) }
            .onFailure {
                meetingCapture.stop()
                _captureStatus.value = it.message
                return
            }
        // A new capture starts with no speaker labels or drafts and no close-out status.
        _speakerMap.value = emptyMap()
        _speakerDrafts.value = emptyMap()
        _skipSpeakerConfirm.value = false
        _closeOutStatus.value = null
        refreshCaptureState()
        startSttPoll()
    }

    /**
     * The speech-to-text poll stops first, so no drain runs against the adapter as it stops.
     */
    fun stopMeetingCapture() {
        stopSttPoll()
        audioAdapter.stop()
        meetingCapture.stop()
        refreshCaptureState()
    }

    fun setSpeakerDraft(key: String, value: String) {
        _speakerDrafts.value = _speakerDrafts.value + (key to value)
    }

    /**
     * The draft for the key, or an empty string, is applied through MeetingSpeakerMap.applyLabel.
     */
    fun applySpeakerLabel(key: String) {
        val name = _speakerDrafts.value[key].orEmpty()
        _speakerMap.value = MeetingSpeakerMap.applyLabel(_speakerMap.value, key, name)
    }

    fun applyAttendeeToSpeaker(key: String, name: String) {
        setSpeakerDraft(key, name)
        applySpeakerLabel(key)
    }

    fun setSkipSpeakerConfirm(value: Boolean) { _skipSpeakerConfirm.value = value }

    /** Closes out the current meeting transcript and commits it to topics. */
    fun closeOutMeeting(meetingContext: String) {
        viewModelScope.launch {
            _closeOutStatus.value = null
            // Lines are taken from the capture service's entries at this moment, so text spoken
            // after this point is not included.
            val lines = MeetingCloseout.linesFromEntries(meetingCapture.entries)
            if (lines.isEmpty()) {
                _closeOutStatus.value = "No transcript to close out."
                return@launch
            }
            // Drafts are added for new speakers before the space and key checks, so the speaker
            // editor is current even when close-out stops early.
            syncSpeakerDrafts(lines)
            val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull()
            if (spaceId == null) {
                _closeOutStatus.value = "No active space"
                return@launch
            }
            val spaceKey = SpaceKeyStore.sdk(
                getApplication(), spaceId
            )
            if (spaceKey == null) {
                _closeOutStatus.value =
                    "E2EE SDK unavailable — unlock another device or use recovery"
                return@launch
            }
            runCatching {
                val session = validSession()
                val provider = resolveMeetingAiProvider()
                // Apply the pending draft labels to every unnamed speaker before committing.
                val labeledMap = _speakerMap.value.let { current ->
                    var next = current
                    MeetingSpeakerMap.distinctKeys(lines).forEach { key ->
                        if (key != "me" && key.startsWith("speaker_")) {
                            val draft = _speakerDrafts.value[key].orEmpty()
                            next = MeetingSpeakerMap.applyLabel(next, key, draft)
                        }
                    }
                    next
                }.also { _speakerMap.value = it }
                val captureSessionId =
                    _companionSessionId.value.trim().ifEmpty { audioAdapter.sessionId }
                val topicId = MeetingCloseoutService.closeOut(
                    context = getApplication(),
                    auth = auth,
                    session = session,
                    spaceId = spaceId,
                    sdk = spaceKey,
                    sessionId = captureSessionId,
                    meetingTitle = meetingContext,
                    lines = lines,
                    speakerMap = labeledMap,
                    attendees = MeetingSpeakerMap.parseAttendeeNames(meetingContext),
                    skipSpeakerConfirm = _skipSpeakerConfirm.value,
                    provider = provider
                )
                // For example, the topic id abcdef1234 is shown as abcdef12 followed by an
                // ellipsis. An empty id gives the generic committed message.
                _closeOutStatus.value = if (topicId.isEmpty()) {
                    "Committed to topics."
                } else {
                    "Committed — topic ${topicId.take(8)}…"
                }
                refreshIndexStats()
            }
                .onFailure { _closeOutStatus.value = it.message }
        }
    }

    /**
     * The status shows the adapter's text only while it runs; otherwise it is cleared.
     */
    private fun refreshCaptureState() {
        _captureListening.value = meetingCapture.isListening
        _captureTranscript.value = meetingCapture.transcriptLines
        _captureEntries.value = meetingCapture.entries
        _captureStatus.value = if (audioAdapter.isRunning) audioAdapter.status else null
        syncSpeakerDrafts(MeetingCloseout.linesFromEntries(meetingCapture.entries))
    }

    /**
     * Adds a draft only for speaker_ keys without one, seeded from the current label or an empty
     * string. Drafts already typed are kept.
     */
    private fun syncSpeakerDrafts(lines: List<MeetingCloseout.Line>) {
        val drafts = _speakerDrafts.value.toMutableMap()
        MeetingSpeakerMap.distinctKeys(lines).forEach { key ->
            if (key != "me" && key.startsWith("speaker_") && !drafts.containsKey(key)) {
                drafts[key] = _speakerMap.value[key].orEmpty()
            }
        }
        _speakerDrafts.value = drafts
    }

    /**
     * Uses the saved provider kind, not the draft. A provider other than COMPANY needs a stored
     * key, or an AuthException naming the provider is thrown.
     */
    private suspend fun resolveMeetingAiProvider(): AiProvider {
        val session = validSession()
        val vertex = ThreadPoolAPI.vertexSession(auth, session)
        val kind = _appSettings.value.kind()
        return if (kind == AiProviderKind.COMPANY) {
            AiProviderResolver.resolve(getApplication(), kind, vertex)
        } else {
            val byok = AiKeyStore.load(getApplication(), kind)
                ?: throw AuthException("${kind.label} requires an API key.")
            AiProviderResolver.resolve(kind, byok, vertex)
        }
    }

    /**
     * Runs every 500 ms until stopSttPoll. A failing drain only updates the capture status, and
     * the loop continues.
     */
    private fun startSttPoll() {
        sttPollJob?.cancel()
        sttPollJob = viewModelScope.launch {
            while (true) {
                runCatching { drainSttOnce() }
                    .onFailure { _captureStatus.value = it.message }
                delay(500)
            }
        }
    }

    private fun stopSttPoll() {
        sttPollJob?.cancel()
        sttPollJob = null
    }

    /**
     * Returns unless both the capture service and the adapter are running. Otherwise, on each
     * tick, it reads the space's whole topic index, resolves the AI provider and processes the
     * pending speech lines.
     */
    private suspend fun drainSttOnce() {
        if (!meetingCapture.isListening || !audioAdapter.isRunning) return
        val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull() ?: return
        val index = TopicIndexDatabase(getApplication()).fetchAllUnbounded(spaceId)
        val session = validSession()
        val aiProvider = resolveMeetingAiProvider()
        val sessionId = MeetingSessionService.resolvePublishSessionId(
            companionSessionId = _companionSessionId.value,
            fallbackSessionId = audioAdapter.sessionId,
        )
        MeetingSttBridge.processPendingLines(
            adapter = audioAdapter,
            capture = meetingCapture,
            api = ThreadPoolAPI,
            auth = auth,
            session = session,
            indexEntries = index,
            provider = aiProvider,
            publishSessionId = sessionId,
        )
        refreshCaptureState()
    }

    /**
     * A blank session id skips the poll. Success replaces the cards and clears the error; a
     * failure keeps the old cards and shows the message.
     */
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

    /**
     * Returns the Job so handleOAuthCallback can wait for the rows before reading saved picks.
     * Other callers ignore it.
     */
    fun reloadIntegrations(): Job {
        return viewModelScope.launch {
            if (_waitingForSibling.value || spaceIds.isEmpty()) return@launch
            runCatching {
                val session = validSession()
                val items = IntegrationsService.loadRows(auth, session)
                _integrations.value = items
                // The saved rows reset the Jira, GitHub, Slack and Google selections and reload
                // the stored IMAP draft.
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

    /**
     * Lists the channels available to the connected Slack workspace. The
     * OAuth credential is loaded through the space's E2EE SDK and Slack is
     * called with the plaintext access token.
     */
    fun loadSlackChannels(reportError: Boolean) {
        // With reportError false, a failure is shown only when the channel list is still empty.
        // The return inside runCatching ends the coroutine when Slack is not connected.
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
                _slackAvailableChannels.value = withContext(Dispatchers.IO) { SlackAPIClient.listAvailableChannels(credential.accessToken) }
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
        // Works like loadSlackChannels, but the GitHub client also receives the credential's
        // metadata. The default reports every error.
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
                _githubAvailableRepos.value = withContext(Dispatchers.IO) { GithubAPIClient.listAvailableRepos(credential.accessToken, credential.metadata) }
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

    fun saveGithubRepos() {
        viewModelScope.launch {
            runCatching {
                val available = _githubAvailableRepos.value.associateBy { it.fullName }
                val githubRow = _integrations.value.firstOrNull { it.id == "github" }
                // Full names are sorted before the lookup, so the saved order does not depend on
                // the order in which repos were selected.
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
                // The server's selected projects replace the local selection. A null site keeps
                // the site already on the row.
                val (site, selected, available) = withContext(Dispatchers.IO) { JiraAPIClient.listProjects(jiraCred) }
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

    fun saveJiraProjects() {
        viewModelScope.launch {
            runCatching {
                val session = validSession()
                val available = _jiraAvailableProjects.value.associateBy { it.key }
                val jiraRow = _integrations.value.firstOrNull { it.id == "jira" }
                // Keys missing from the fetched list fall back to the projects already saved on the row
                val selected = _jiraSelection.value.sorted().mapNotNull { key ->
                    available[key] ?: jiraRow?.jiraProjects?.firstOrNull { it.key == key }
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
                // On success, the row's googleSync is updated locally, so the integrations list
                // matches without a reload.
                ThreadPoolAPI.saveGoogleSync(auth, session, sources)
                _integrations.value = _integrations.value.map { row ->
                    if (row.id == "google") row.copy(googleSync = sources) else row
                }
                _status.value = "Saved Google sources"
            }.onFailure { _status.value = it.message }
        }
    }

    /**
     * Missing rows reset the selections to empty, or to the Google defaults.
     */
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

    /**
     * A blocked reason from SpaceOnboarding is shown as the status, and no sign-in starts.
     * Otherwise the OAuth start URL for the space is opened outside the app.
     */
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
        // Ignores URIs that are not the app's own oauth links, and any link missing code or state.
        // A missing platform is treated as slack.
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
                // Waiting for the reload means the connected row and its saved picks are present
                // before they are read below.
                reloadIntegrations().join()
                if (platform == "slack") {
                    _status.value = if (installation != null) {
                        "Connected Slack — $installation. Pick channels, then Sync Slack."
                    } else {
                        "Connected Slack. Pick channels, then Sync Slack."
                    }
                    // Show the saved channel picks until the live list arrives
                    val saved = _integrations.value.firstOrNull { it.id == "slack" }?.slackChannels.orEmpty()
                    // Saved picks fill an empty list so the picker has content before
                    // loadSlackChannels returns. Failures there stay silent unless the list is
                    // still empty.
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

    /**
     * A null SDK is passed to PeopleService as it is. The list and the total are replaced together
     * from one page.
     */
    private suspend fun loadPeopleInternal(session: AuthSession) {
        val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull() ?: return
        val sdk = SpaceKeyStore.sdk(getApplication(), spaceId)
        val page = PeopleService.loadCatalog(
            auth = auth,
            session = session,
            spaceId = spaceId,
            sdk = sdk,
            filter = _peopleFilter.value,
            query = _peopleSearch.value,
        )
        _people.value = page.people
        _peopleTotal.value = page.total
    }

    private suspend fun loadCatalogInternal(session: AuthSession, reset: Boolean = true) {
        val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull() ?: return
        // For example, after a reset that loaded 20 topics, the next page uses offset 20. If that
        // page contains an id already held, only the new ids are appended.
        val offset = if (reset) 0 else _catalogTopics.value.size
        val page = TopicCatalogService.loadCatalog(
            context = getApplication(),
            auth = auth,
            session = session,
            spaceId = spaceId,
            filter = _catalogFilter.value,
            q = _catalogSearch.value,
            limit = catalogPageSize,
            offset = offset,
        )
        if (reset) {
            _catalogTopics.value = page.topics
        } else {
            val existing = _catalogTopics.value.map { it.id }.toSet()
            _catalogTopics.value = _catalogTopics.value + page.topics.filter { it.id !in existing }
        }
        _catalogHasMore.value = page.hasMore
        _catalogTotal.value = page.total
    }

    /** While waiting for another device to unlock, poll every 30s. */
    private fun startSiblingPoll() {
        siblingPollJob?.cancel()
        siblingPollJob = viewModelScope.launch {
            while (true) {
                delay(30_000L)
                pollSiblingOnce()
            }
        }
    }

    /**
     * A null result means no sibling has provisioned keys yet, so polling continues. Errors become
     * the status but do not stop the loop.
     */
    private suspend fun pollSiblingOnce() {
        if (!_waitingForSibling.value || spaceIds.isEmpty()) return
        try {
            val current = validSession()
            val bootstrap = E2EEService.pollSiblingUnlock(
                context = getApplication(),
                auth = auth,
                session = current,
                spaceIds = spaceIds,
            )
            if (bootstrap != null) {
                applyBootstrap(bootstrap)
            }
        } catch (error: Exception) {
            // Keep polling; surface the error in the status
            _status.value = error.message
        }
    }

    /**
     * Needs both a pending token and a device id. The device fingerprint sent with the token comes
     * from the same identity as localDeviceFingerprint.
     */
    private suspend fun uploadPushTokenIfReady() {
        val token = pendingFcmToken ?: return
        if (_deviceId.value == null) return
        try {
            val current = validSession()
            val identity = ThreadPoolCrypto.DeviceIdentity.loadOrCreate(getApplication())
            ThreadPoolAPI.registerPushToken(
                auth = auth,
                session = current,
                deviceFingerprint = identity.fingerprint,
                token = token,
                provider = "fcm",
            )
            pendingFcmToken = null
        } catch (error: Exception) {
            _status.value = "Push token: ${error.message}"
        }
    }

    /**
     * The auth client decides whether to refresh. When it returns a different session, that
     * session is persisted, so later calls and relaunches use the refreshed tokens.
     */
    internal suspend fun validSession(): AuthSession {
        val current = _session.value ?: error("Not signed in")
        val fresh = auth.validSession(current)
        if (fresh != _session.value) persistSession(fresh)
        return fresh
    }

    /**
     * The flow and the stored copy are updated together, so init restores this exact session on
     * the next launch.
     */
    private fun persistSession(session: AuthSession) {
        _session.value = session
        SessionStore.save(getApplication(), session)
    }

}
