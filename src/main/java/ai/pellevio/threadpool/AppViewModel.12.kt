package ai.pellevio.threadpool

import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.feed.FeedBuckets
import ai.pellevio.threadpool.feed.FeedTopic
import ai.pellevio.threadpool.feed.bucketFeedItems
import ai.pellevio.threadpool.settings.AppSettings
import ai.pellevio.threadpool.topics.TopicCatalogService
import ai.pellevio.threadpool.topics.TopicDetail
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val auth = SupabaseAuthClient()


    private val session: StateFlow<AuthSession?> = MutableStateFlow<AuthSession?>(null)

    private val _status = MutableStateFlow<String?>(null)

    private val _feedTopics = MutableStateFlow<List<FeedTopic>>(emptyList())


    private val _catalogHasMore = MutableStateFlow(true)

    private val _catalogLoadingMore = MutableStateFlow(false)


    private val _selectedTopic = MutableStateFlow<TopicDetail?>(null)

    private val _mergeOpen = MutableStateFlow(false)
    private val _mergeTargetId = MutableStateFlow("")
    private val _mergeMessage = MutableStateFlow<String?>(null)

    private val _reviveOnActivity = MutableStateFlow(false)

    private val _activeSpaceId = MutableStateFlow<String?>(null)


    private val _appSettings = MutableStateFlow(AppSettings())


    private lateinit var spaceIds: List<String>

    fun loadMoreCatalog() {
        if (_catalogLoadingMore.value || !_catalogHasMore.value) return
        viewModelScope.launch {
            _catalogLoadingMore.value = true
            try {
                val s = validSession()
                loadCatalogInternal(s, reset = false)
            } catch (t: Throwable) {
                _status.value = t.message
            } finally {
                _catalogLoadingMore.value = false
            }
        }
    }


    fun openTopic(topicId: String) {
        viewModelScope.launch {
            // Without an active space there is nothing to open.
            val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull() ?: return@launch
            _mergeOpen.value = false
            _mergeMessage.value = null
            try {
                val s = validSession()
                auth.spaceId = spaceId
                val detail = TopicCatalogService.loadDetail(
                    getApplication(),
                    auth,
                    s,
                    spaceId,
                    topicId
                )
                _selectedTopic.value = detail
                _reviveOnActivity.value = detail.reviveOnActivity
            } catch (t: Throwable) {
                _status.value = t.message
            }
        }
    }


    fun openTopicForMerge(topicId: String) {
        viewModelScope.launch {
            val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull() ?: return@launch
            try {
                val s = validSession()
                auth.spaceId = spaceId
                val detail = TopicCatalogService.loadDetail(
                    getApplication(),
                    auth,
                    s,
                    spaceId,
                    topicId
                )
                _selectedTopic.value = detail
                _reviveOnActivity.value = detail.reviveOnActivity
                _mergeOpen.value = true
                _mergeTargetId.value = ""
                loadMergeCandidatesInternal()
            } catch (t: Throwable) {
                _status.value = t.message
            }
        }
    }


    fun unfollowFeedTopic(topicId: String, spaceId: String, stayUnfollowed: Boolean = false) {
        viewModelScope.launch {
            try {
                val s = validSession()
                auth.spaceId = spaceId
                val revive = if (stayUnfollowed) false else _appSettings.value.reviveUnfollowedOnActivity
                ThreadPoolAPI.topicFollow(auth, s, topicId, following = false, reviveOnActivity = revive)
                refreshIndexStats()
            } catch (t: Throwable) {
                _status.value = t.message
            }
        }
    }

    fun feedBuckets(): FeedBuckets<FeedTopic> = bucketFeedItems(_feedTopics.value)

    fun closeTopic() {
        _selectedTopic.value = null
        _mergeOpen.value = false
        _mergeTargetId.value = ""
        _mergeMessage.value = null
    }

    fun setMergeTargetId(id: String) {
        _mergeTargetId.value = id
    }
}
