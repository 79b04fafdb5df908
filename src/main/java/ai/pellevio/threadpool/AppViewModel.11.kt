package ai.pellevio.threadpool

import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.feed.FeedTopic
import ai.pellevio.threadpool.feed.TopicFeedService
import ai.pellevio.threadpool.index.TopicIndexSyncService
import ai.pellevio.threadpool.settings.AppSettings
import ai.pellevio.threadpool.settings.DeviceCapabilities
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

data class EvidenceEditorState(
    val evidence: EvidenceRow,
    val notes: List<EvidenceNoteRow>,
    val importance: List<EvidenceImportanceRow>
)

class AppViewModel(app: Application) : AndroidViewModel(app) {

    val auth = SupabaseAuthClient()
    private val indexSync = TopicIndexSyncService(app)
    private var indexSyncJob: Job? = null
    private var feedPollJob: Job? = null

    val _session = MutableStateFlow<AuthSession?>(null)
    val session: StateFlow<AuthSession?> = _session
    val _status = MutableStateFlow<String?>(null)
    val status: StateFlow<String?> = _status
    /** True while waiting for a data sibling; feed and catalog loads are skipped meanwhile. */
    val _waitingForSibling = MutableStateFlow(false)
    val waitingForSibling: StateFlow<Boolean> = _waitingForSibling
    private val _indexEntryCount = MutableStateFlow(0)
    val indexEntryCount: StateFlow<Int> = _indexEntryCount
    private val _feedTopics = MutableStateFlow<List<FeedTopic>>(emptyList())
    val feedTopics: StateFlow<List<FeedTopic>> = _feedTopics
    /** Catalog doubles as feed "Library": filter inside category. */
    private val _catalogFilter = MutableStateFlow<String>("all")
    val catalogFilter: StateFlow<String> = _catalogFilter
    /** Text query over the catalog. Empty = no text filter. */
    private val _catalogSearch = MutableStateFlow("")
    val catalogSearch: StateFlow<String> = _catalogSearch

    /** The space the user is deep-browsing; null = the overview of all contributors. */
    private val _activeSpaceId = MutableStateFlow<String?>(null)
    val activeSpaceId: StateFlow<String?> = _activeSpaceId
    private val _deviceCaps = MutableStateFlow(DeviceCapabilities.conservativeDefault())
    val deviceCaps: StateFlow<DeviceCapabilities> = _deviceCaps
    /** User settings — the soft (editable) overlay; see AppSettings. */
    private val _appSettings = MutableStateFlow(AppSettings.conservativeDefault())
    val appSettings: StateFlow<AppSettings> = _appSettings
    var spaceIds: List<String> = emptyList()

    fun setActiveSpace(spaceId: String?) {
        _activeSpaceId.value = spaceId
        viewModelScope.launch {
            if (_waitingForSibling.value || spaceIds.isEmpty()) return@launch
            try {
                val s = validSession()
                val targets = spaceId?.let { listOf(it) } ?: spaceIds
                _feedTopics.value = TopicFeedService.load(getApplication(), auth, s, targets)
                loadCatalogInternal(s, reset = true)
            } catch (e: Throwable) {
                _status.value = e.message
            }
        }
    }

    private fun startIndexSync() {
        indexSyncJob?.cancel()
        if (!_deviceCaps.value.backgroundIngestEnabled) return
        indexSyncJob = viewModelScope.launch {
            indexSync.runPeriodicLoop(
                auth = auth,
                spaceIds = AppViewModelStartIndexSyncClosure1x1(this@AppViewModel, this),
                ingest = AppViewModelStartIndexSyncClosure1x2(this@AppViewModel),
                key = AppViewModelStartIndexSyncClosure1x3(this@AppViewModel),
                onAfterCycle = AppViewModelStartIndexSyncClosure1x4(this@AppViewModel)
            )
        }
        viewModelScope.launch {
            indexSync.runCycle(auth, validSession(), spaceIds, ingest = true)
            refreshIndexStats()
        }
    }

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
        viewModelScope.launch {
            if (_waitingForSibling.value || spaceIds.isEmpty()) return@launch
            if (_session.value == null) return@launch
            val active = _activeSpaceId.value ?: spaceIds.firstOrNull() ?: return@launch
            try {
                val s = validSession()
                _feedTopics.value = TopicFeedService.load(getApplication(), auth, s, listOf(active))
                loadCatalogInternal(s)
                loadPeopleInternal(s)
            } catch (_: Throwable) {
                // Keep existing UI state.
            }
        }
    }

    fun setCatalogFilter(filter: String) {
        _catalogFilter.value = filter
        viewModelScope.launch {
            if (_waitingForSibling.value || spaceIds.isEmpty()) return@launch
            try { loadCatalogInternal(validSession(), reset = true) } catch (e: Throwable) { _status.value = e.message }
        }
    }

    private var catalogSearchJob: Job? = null

    /** Debounced search-as-you-type; each call cancels the previous pending search. */
    fun setCatalogSearch(q: String) {
        _catalogSearch.value = q
        catalogSearchJob?.cancel()
        catalogSearchJob = viewModelScope.launch {
            delay(250)
            if (_waitingForSibling.value || spaceIds.isEmpty()) return@launch
            try { loadCatalogInternal(validSession(), reset = true) } catch (e: Throwable) { _status.value = e.message }
        }
    }

}
