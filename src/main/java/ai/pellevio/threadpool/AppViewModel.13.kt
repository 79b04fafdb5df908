package ai.pellevio.threadpool

import android.app.Application
import ai.pellevio.threadpool.api.FinalizeTopicResult
import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.api.ThreadPoolAPIIngest
import ai.pellevio.threadpool.api.VertexClient
import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.SpaceKeyStore
import ai.pellevio.threadpool.topics.TopicDetail
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val auth = SupabaseAuthClient()
    private lateinit var session: StateFlow<AuthSession?>
    internal val _status = MutableStateFlow<String?>(null)
    private val _selectedTopic = MutableStateFlow<TopicDetail?>(null)
    private val _mergeOpen = MutableStateFlow(false)
    private val _mergeTargetId = MutableStateFlow("")
    private val _mergeMessage = MutableStateFlow<String?>(null)
    private val _reviveOnActivity = MutableStateFlow<Boolean?>(null)
    private val _activeSpaceId = MutableStateFlow<String?>(null)
    internal lateinit var spaceIds: List<String>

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
        val topicId = detail.id ?: return
        val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull() ?: return
        viewModelScope.launch(
            block = AppViewModelEmailSkipActionClosure(action, this, spaceId, email, name, topicId)
        )
    }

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
                _selectedTopic.value = detail.copy(following = value)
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
        val finalized = VertexClient.finalizeTopic(
            priorTitle = merge.priorTitle,
            priorSummary = "Merged topic",
            members = merge.memberSummaries.distinct(),
            session = vertexSession,
        )
        // A failed embedding falls back to an empty vector instead of aborting the rollup
        val embedding = runCatching {
            VertexClient.embedMany(listOf(finalized.summary), vertexSession).firstOrNull()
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
}
