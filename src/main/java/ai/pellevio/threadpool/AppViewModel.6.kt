package ai.pellevio.threadpool

import ai.pellevio.threadpool.ai.AiKeyStore
import ai.pellevio.threadpool.ai.AiProviderKind
import ai.pellevio.threadpool.ai.AiProviderResolver
import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.billing.BillingInfo
import ai.pellevio.threadpool.billing.BillingService
import ai.pellevio.threadpool.integrations.IntegrationRow
import ai.pellevio.threadpool.settings.AppSettings
import ai.pellevio.threadpool.settings.DebugStore
import ai.pellevio.threadpool.settings.SyncDebugLog
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val auth = SupabaseAuthClient()

    // Auth
    private val _session = MutableStateFlow<AuthSession?>(null)
    val session: StateFlow<AuthSession?> = _session
    private val _status = MutableStateFlow<String?>("")

    private val _integrations = MutableStateFlow<List<IntegrationRow>>(emptyList())
    private val _billing = MutableStateFlow(BillingInfo())
    private val _billingLoaded = MutableStateFlow(false)
    private val _appSettings = MutableStateFlow(AppSettings.load(application))
    private val _debugLog = MutableStateFlow<SyncDebugLog?>(null)
    private val _draftAiKind = MutableStateFlow(AppSettings.load(application).aiProviderKind())
    private val _draftApiKey = MutableStateFlow("")
    private val _aiStatusMessage = MutableStateFlow<String?>("")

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
        val next = _appSettings.value.copy(aiProviderId = kind.name)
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
                )
                openExternalUrl(url)
            }.onFailure { _status.value = it.message }
        }
    }

}
