package ai.pellevio.threadpool

import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.imap.ImapConnectionSettings
import ai.pellevio.threadpool.imap.ImapIngestLocal
import ai.pellevio.threadpool.imap.ImapPasswordStore
import ai.pellevio.threadpool.imap.ImapSettingsStore
import ai.pellevio.threadpool.ingest.BackgroundVendorIngestService
import ai.pellevio.threadpool.settings.IngestDebug
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : AndroidViewModel(app) {
  private val auth = SupabaseAuthClient()

  private val _status = MutableStateFlow<String?>(null)
  private val _waitingForSibling = MutableStateFlow(false)
  private val _activeSpaceId = MutableStateFlow<String?>(null)

  private val _jiraSyncing = MutableStateFlow(false)
  private val _jiraSyncMessage = MutableStateFlow<String?>(null)
  private val _jiraSyncFailed = MutableStateFlow(false)
  private val _googleSyncing = MutableStateFlow(false)
  private val _googleSyncMessage = MutableStateFlow<String?>(null)
  private val _googleSyncFailed = MutableStateFlow(false)

  private val _imapDraft = MutableStateFlow(ImapConnectionSettings())
  private val _imapPassword = MutableStateFlow("")
  private val _imapEditing = MutableStateFlow(false)
  private val _imapStatusMessage = MutableStateFlow<String?>(null)

  private var spaceIds: List<String> = emptyList()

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
          setStatusFromAsync = { _jiraSyncMessage.value = it },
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
          setStatusFromAsync = { _googleSyncMessage.value = it },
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

  fun setImapHost(value: String) { _imapDraft.value = _imapDraft.value.copy(host = value) }

  fun setImapPort(value: String) {
    value.toIntOrNull()?.let { port -> _imapDraft.value = _imapDraft.value.copy(port = port) }
  }

  fun setImapTls(value: String) { _imapDraft.value = _imapDraft.value.copy(tls = value) }

  fun setImapUsername(value: String) { _imapDraft.value = _imapDraft.value.copy(username = value, password = value) }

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
}
