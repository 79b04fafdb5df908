package ai.pellevio.threadpool

import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.e2ee.E2EEService
import ai.pellevio.threadpool.imap.ImapConnectionSettings
import ai.pellevio.threadpool.imap.ImapIngestLocal
import ai.pellevio.threadpool.imap.ImapPasswordStore
import ai.pellevio.threadpool.imap.ImapSettingsStore
import ai.pellevio.threadpool.ingest.BackgroundVendorIngestService
import ai.pellevio.threadpool.integrations.IntegrationRow
import ai.pellevio.threadpool.settings.IngestDebug
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Compose UI state + coordinated operations for Auth → E2EE → bootstrap feed.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val auth = SupabaseAuthClient()
    private val session = MutableStateFlow<AuthSession?>(null)
    private var spaceIds: List<String> = emptyList()

    private val _deviceId = MutableStateFlow("")

    private val _status = MutableStateFlow<String?>("")

    private val _waitingForSibling = MutableStateFlow(false)

    private val _newRecoverySecret = MutableStateFlow<String?>(null)

    private val _activeSpaceId = MutableStateFlow<String?>(null)

    private val _imapSyncing = MutableStateFlow(false)

    private val _imapSyncMessage = MutableStateFlow<String?>(null)
    private val _imapSyncFailed = MutableStateFlow(false)

    private val _imapDraft = MutableStateFlow(ImapSettingsStore.load(application) ?: ImapConnectionSettings.fastmailPreset)
    private val _imapPassword = MutableStateFlow("")
    private val _imapEditing = MutableStateFlow(ImapPasswordStore.load(application) == null)
    private val _imapStatusMessage = MutableStateFlow<String?>(null)

    private val _integrations = MutableStateFlow<List<IntegrationRow>>(emptyList())

    private var feedPollJob: Job? = null
    private var siblingPollJob: Job? = null

    private var indexSyncJob: Job? = null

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
                val uidOverrides = mutableMapOf<String, Long>()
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
            applyBackgroundSyncSchedule()
            startFeedPoll()
        }
    }

}
