package ai.pellevio.threadpool

import ai.pellevio.threadpool.ai.AskJudgeTurn
import ai.pellevio.threadpool.ai.AskMemory
import ai.pellevio.threadpool.ask.AskChatMessage
import ai.pellevio.threadpool.ask.AskChatStore
import ai.pellevio.threadpool.ask.AskConversation
import ai.pellevio.threadpool.ask.AskService
import ai.pellevio.threadpool.ask.toAskChatActions
import ai.pellevio.threadpool.ask.toAskChatCitations
import ai.pellevio.threadpool.ask.toAskChatTopics
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.topics.TopicCatalogService
import ai.pellevio.threadpool.topics.TopicDetail
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val auth = SupabaseAuthClient()
    private val _selectedTopic = MutableStateFlow<TopicDetail?>(null)
    private val _reviveOnActivity = MutableStateFlow(true)
    private val _askConversations = MutableStateFlow(AskChatStore.load(application) as List<AskConversation>)
    // Restore the last-selected conversation so a relaunch resumes the same chat.
    private val _askSelectedId = MutableStateFlow<String?>(restoreAskSelection(application))
    private val _askInspectorMessageId = MutableStateFlow<String?>(null)
    private val _askLoading = MutableStateFlow(false)
    private val _askError = MutableStateFlow<String?>(null)
    private val _activeSpaceId = MutableStateFlow<String?>(null)
    internal var spaceIds: List<String> = emptyList()

    internal suspend fun reloadTopicAfterAction(
        session: AuthSession,
        spaceId: String,
        topicId: String,
    ) {
        loadCatalogInternal(session)
        _selectedTopic.value = TopicCatalogService.loadDetail(getApplication(), auth, session, spaceId, topicId)
        _selectedTopic.value?.let { _reviveOnActivity.value = it.reviveOnActivity }
    }

    private fun askSpaceConversations(): List<AskConversation> {
        val activeSpace = _activeSpaceId.value ?: spaceIds.firstOrNull().orEmpty()
        return _askConversations.value
            .filter { it.spaceId == activeSpace }
            .sortedWith(AppViewModelAskSpaceConversationsInlinedSortedByDescendingClosure())
    }

    fun askSelectedConversation(): AskConversation? =
        askSpaceConversations().firstOrNull { it.id == _askSelectedId.value }

    private fun upsertAskConversation(conversation: AskConversation) {
        val next = _askConversations.value.toMutableList()
        val idx = next.indexOfFirst { it.id == conversation.id }
        if (idx >= 0) next[idx] = conversation else next.add(0, conversation)
        _askConversations.value = next
        AskChatStore.save(getApplication(), next)
    }

    fun newAskChat() {
        _askSelectedId.value = null
        _askInspectorMessageId.value = null
        _askError.value = null
    }

    fun selectAskChat(id: String) {
        _askSelectedId.value = id
        _askInspectorMessageId.value = null
    }

    fun deleteAskChat(id: String) {
        _askConversations.value = _askConversations.value.filterNot { it.id == id }
        AskChatStore.save(getApplication(), _askConversations.value)
        if (_askSelectedId.value == id) {
            _askSelectedId.value = askSpaceConversations().firstOrNull()?.id
            _askInspectorMessageId.value = null
        }
    }

    fun submitAsk(question: String) {
        val trimmed = question.trim()
        if (trimmed.isEmpty()) return
        val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull()
        if (spaceId == null) {
            _askError.value = "No active space"
            return
        }

        val base = askSelectedConversation() ?: AskConversation(spaceId = spaceId, title = if (trimmed.length > 42) trimmed.take(41) + "…" else trimmed)
        val userMessage = AskChatMessage(role = "user", text = trimmed)
        var conversation = base.copy(updatedAt = System.currentTimeMillis(), messages = base.messages + userMessage)
        upsertAskConversation(conversation)
        _askSelectedId.value = conversation.id

        viewModelScope.launch {
            _askLoading.value = true
            _askError.value = null
            try {
                val current = validSession()
                val history = conversation.messages.dropLast(1).takeLast(8).map {
                    AskJudgeTurn(role = it.role, text = it.text)
                }
                // Pin the topics from the last assistant turn's topics and citations so
                // short follow-up questions still resolve against them.
                val lastAssistant = conversation.messages.dropLast(1).lastOrNull { it.role == "assistant" }
                val entryTopics = lastAssistant?.topics.orEmpty().map { it.topicId to it.title }
                val entryCitations = lastAssistant?.citations.orEmpty().map { it.topicId to it.title }
                val (answerCitedTopics) = AskMemory.pinnedTopics(entryTopics, entryCitations)
                val response = AskService.ask(getApplication(), auth, current, spaceId, trimmed, history, answerCitedTopics)
                val generatedAt = System.currentTimeMillis()
                val assistantMessage = AskChatMessage(
                    role = "assistant",
                    text = response.optString("answer", ""),
                    citations = response.toAskChatCitations(),
                    topics = response.toAskChatTopics(),
                    actions = response.toAskChatActions(),
                )
                val updated = conversation.copy(updatedAt = generatedAt, messages = conversation.messages + assistantMessage)
                upsertAskConversation(updated)
                _askInspectorMessageId.value = assistantMessage.id
            } catch (error: Exception) {
                _askError.value = error.message
            } finally {
                _askLoading.value = false
            }
        }
    }
}
