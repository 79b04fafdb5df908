package ai.pellevio.threadpool

import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.integrations.IntegrationRow
import ai.pellevio.threadpool.topics.TopicCatalogItem
import ai.pellevio.threadpool.topics.TopicCatalogService
import ai.pellevio.threadpool.topics.TopicDetail
import ai.pellevio.threadpool.topics.TopicHistoryRunner
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val auth = SupabaseAuthClient()

    private val session: StateFlow<AuthSession?> = MutableStateFlow<AuthSession?>(null)
    internal val _status = MutableStateFlow<String?>(null)
    private val _selectedTopic = MutableStateFlow<TopicDetail?>(null)

    private val _mergeOpen = MutableStateFlow(false)
    private val _mergeOthers = MutableStateFlow<List<TopicCatalogItem>>(emptyList())
    private val _mergeTargetId = MutableStateFlow("")
    private val _mergeMessage = MutableStateFlow<String?>(null)

    private val _topicHistoryRunning = MutableStateFlow(false)
    private val _historyLog = MutableStateFlow<List<String>>(emptyList())

    private val _activeSpaceId = MutableStateFlow<String?>(null)

    internal val _integrations = MutableStateFlow<List<IntegrationRow>>(emptyList())

    internal var spaceIds: List<String> = emptyList()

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
}
