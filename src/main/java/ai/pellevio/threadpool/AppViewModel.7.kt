package ai.pellevio.threadpool

import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.billing.BillingReturn
import ai.pellevio.threadpool.google.EmailSenderSkipStore
import ai.pellevio.threadpool.google.EmailSkipSender
import ai.pellevio.threadpool.people.PersonDetail
import ai.pellevio.threadpool.topics.TopicDetail
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val auth = SupabaseAuthClient()

    private val session: StateFlow<AuthSession?> = MutableStateFlow(null)
    internal val _status = MutableStateFlow<String?>(null)
    private val _selectedTopic = MutableStateFlow<TopicDetail?>(null)
    private val _selectedPerson = MutableStateFlow<PersonDetail?>(null)
    private val _activeSpaceId = MutableStateFlow<String?>(null)
    private val _newSpaceName = MutableStateFlow("")
    private val _settingsEmailSkips = MutableStateFlow<List<EmailSkipSender>>(emptyList())
    internal var spaceIds: List<String> = emptyList()

    fun billingPortal() {
        viewModelScope.launch {
            runCatching {
                val current = validSession()
                val url = ThreadPoolAPI.billingAction(
                    auth = auth,
                    session = current,
                    action = "portal",
                    returnUrl = "threadpool://billing/return?billing=success"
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

    fun setActiveSpace(spaceId: String) {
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

}
