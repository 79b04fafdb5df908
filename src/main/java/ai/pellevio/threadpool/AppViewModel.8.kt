package ai.pellevio.threadpool

import ai.pellevio.threadpool.api.SpaceInfo
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.index.TopicIndexSyncService
import ai.pellevio.threadpool.ingest.BackgroundVendorIngestService
import ai.pellevio.threadpool.settings.AppSpaceStore
import ai.pellevio.threadpool.settings.IngestDebug
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : AndroidViewModel(app) {
    internal val auth = SupabaseAuthClient()
    private val indexSync = TopicIndexSyncService(app)

    private val session: StateFlow<AuthSession>
    internal val _status = MutableStateFlow<String?>("—")

    internal val _waitingForSibling = MutableStateFlow(false)
    private val _spaces = MutableStateFlow<List<SpaceInfo>>(emptyList())
    private val _activeSpaceId = MutableStateFlow<String?>(null)
    internal val _slackSyncing = MutableStateFlow(false)
    private val _slackSyncMessage = MutableStateFlow<String?>("Not synced")
    private val _slackSyncFailed = MutableStateFlow(false)
    internal val _githubSyncing = MutableStateFlow(false)
    private val _githubSyncMessage = MutableStateFlow<String?>("Not synced")
    private val _githubSyncFailed = MutableStateFlow(false)

    internal var spaceIds: List<String> = emptyList()

    private fun applySpaces(rows: List<SpaceInfo>, preferActiveId: String?) {
        _spaces.value = rows
        spaceIds = rows.map { it.id }
        val valid = spaceIds.toSet()
        val seed = when {
            preferActiveId != null && preferActiveId in valid -> preferActiveId
            else -> rows.firstOrNull()?.id
        }
        val current = _activeSpaceId.value
        _activeSpaceId.value = if (current != null && current in valid) current else seed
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
}
