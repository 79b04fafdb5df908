package ai.pellevio.threadpool

import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SessionStore
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.SpaceKeyStore
import ai.pellevio.threadpool.crypto.ThreadPoolCrypto
import ai.pellevio.threadpool.e2ee.E2EEService
import ai.pellevio.threadpool.people.PeopleService
import ai.pellevio.threadpool.people.PersonCatalogItem
import ai.pellevio.threadpool.topics.TopicCatalogItem
import ai.pellevio.threadpool.topics.TopicCatalogService
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val auth = SupabaseAuthClient()
    private val _session = MutableStateFlow<AuthSession?>(null)
    private val _deviceId = MutableStateFlow<String?>(null)
    private val _status = MutableStateFlow<String?>(null)
    private val _waitingForSibling = MutableStateFlow(false)
    private val _catalogTopics = MutableStateFlow<List<TopicCatalogItem>>(emptyList())
    private val _catalogFilter = MutableStateFlow("all")
    private val _catalogSearch = MutableStateFlow("")
    private val _catalogHasMore = MutableStateFlow(false)
    private val _catalogTotal = MutableStateFlow(0)
    private val catalogPageSize = 50
    private val _people = MutableStateFlow<List<PersonCatalogItem>>(emptyList())
    private val _peopleFilter = MutableStateFlow("all")
    private val _peopleSearch = MutableStateFlow("")
    private val _peopleTotal = MutableStateFlow(0)
    private val _activeSpaceId = MutableStateFlow<String?>(null)
    var spaceIds: List<String> = emptyList()
        private set
    private var siblingPollJob: Job? = null
    private var pendingFcmToken: String? = null

    private suspend fun loadPeopleInternal(session: AuthSession) {
        val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull() ?: return
        val bs = SpaceKeyStore.sdk(getApplication(), spaceId)
        val page = PeopleService.loadCatalog(
            client = auth,
            session = session,
            spaceId = spaceId,
            bs = bs,
            filter = _peopleFilter.value,
            search = _peopleSearch.value,
        )
        _people.value = page.people
        _peopleTotal.value = page.total
    }

    private suspend fun loadCatalogInternal(session: AuthSession, reset: Boolean = true) {
        val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull() ?: return
        val offset = if (reset) 0 else _catalogTopics.value.size
        val page = TopicCatalogService.loadCatalog(
            context = getApplication(),
            client = auth,
            session = session,
            spaceId = spaceId,
            filter = _catalogFilter.value,
            search = _catalogSearch.value,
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

    private suspend fun pollSiblingOnce() {
        if (!_waitingForSibling.value || spaceIds.isEmpty()) return
        try {
            val current = validSession()
            val bootstrap = E2EEService.pollSiblingUnlock(
                context = getApplication(),
                client = auth,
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

    private suspend fun uploadPushTokenIfReady() {
        val token = pendingFcmToken ?: return
        if (_deviceId.value == null) return
        try {
            val current = validSession()
            val identity = ThreadPoolCrypto.DeviceIdentity.loadOrCreate(getApplication())
            ThreadPoolAPI.registerPushToken(
                client = auth,
                session = current,
                deviceFingerprint = identity.fingerprint,
                token = token,
                platform = "fcm",
            )
            pendingFcmToken = null
        } catch (error: Exception) {
            _status.value = "Push token: ${error.message}"
        }
    }

    private suspend fun validSession(): AuthSession {
        val current = _session.value ?: error("Not signed in")
        val fresh = auth.validSession(current)
        if (fresh != _session.value) persistSession(fresh)
        return fresh
    }

    private fun persistSession(session: AuthSession) {
        _session.value = session
        SessionStore.save(getApplication(), session)
    }

}
