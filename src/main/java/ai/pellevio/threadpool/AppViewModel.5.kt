package ai.pellevio.threadpool

import ai.pellevio.threadpool.api.SpaceInfo
import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.SpaceKeyStore
import ai.pellevio.threadpool.crypto.ThreadPoolCrypto
import ai.pellevio.threadpool.e2ee.E2EEService
import ai.pellevio.threadpool.settings.DeviceCapabilities
import ai.pellevio.threadpool.spaces.SpaceOnboarding
import ai.pellevio.threadpool.sync.BackgroundSyncRunner
import ai.pellevio.threadpool.sync.BackgroundSyncScheduler
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val auth = SupabaseAuthClient()
    internal val _session: MutableStateFlow<AuthSession?>
    internal val _status: MutableStateFlow<String?>
    internal val _waitingForSibling: MutableStateFlow<Boolean>
    private val _lastWakeKind: MutableStateFlow<String?>
    private val _spaces: MutableStateFlow<List<SpaceInfo>>
    private val _activeSpaceId: MutableStateFlow<String?>
    private val _e2eeBusy: MutableStateFlow<Boolean>
    private val _recoveryInput: MutableStateFlow<String>
    private val _deviceCaps: MutableStateFlow<DeviceCapabilities>
    internal var spaceIds: List<String>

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
            importRecovery(secret)
            _recoveryInput.value = ""
        }
    }

    private var indexSyncJob: Job? = null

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
                    kind,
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
            _activeSpaceId.value = spaceIds.firstOrNull()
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
}
