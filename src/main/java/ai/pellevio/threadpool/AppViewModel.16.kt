package ai.pellevio.threadpool

import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.ask.AskChatAction
import ai.pellevio.threadpool.ask.AskChatCitation
import ai.pellevio.threadpool.ask.AskChatMessage
import ai.pellevio.threadpool.ask.AskChatTopicRef
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val auth = SupabaseAuthClient()

    private val _activeSpaceId = MutableStateFlow<String?>(null)
    private val _askInspectorMessageId = MutableStateFlow<String?>(null)

    private var spaceIds: List<String> = emptyList()

    fun confirmAskAction(messageId: String, actionId: String) {
        val action = updateAskAction(messageId, actionId) { it.copy(status = "confirming", detail = null) } ?: return
        val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull() ?: return
        viewModelScope.launch {
            try {
                val current = validSession()
                auth.setSpaceId(spaceId)
                val keep = action.keepId
                val drop = action.dropId
                if (action.type == "merge" && keep != null && drop != null) {
                    val result = mergeTopicsWithRollup(current, spaceId, keep, drop)
                    val title = result.title.ifEmpty { action.keepTitle ?: "topic" }
                    applyAskMergeToMessage(messageId, keep, listOf(drop), title)
                    updateAskAction(messageId, actionId) {
                        it.copy(status = "done", detail = "Merged into “$title”.")
                    }
                } else if (action.type == "choose_keep" && keep != null) {
                    val drops = action.threadIds.filter { it != keep }
                    if (drops.isEmpty()) {
                        updateAskAction(messageId, actionId) { it.copy(status = "proposed") }
                        return@launch
                    }
                    var title = action.keepTitle ?: "topic"
                    for (d in drops) {
                        val r = mergeTopicsWithRollup(current, spaceId, keep, d)
                        if (r.title.isNotEmpty()) title = r.title
                    }
                    val candidateTitles = drops.map { id ->
                        val ids = action.candidateIds ?: emptyList()
                        ids.indexOf(id).let { i -> if (i in ids.indices) action.candidateTitles?.getOrNull(i) ?: id else id }
                    }
                    applyAskMergeToMessage(messageId, keep, drops, title)
                    updateAskAction(messageId, actionId) {
                        it.copy(status = "done", detail = "Merged ${candidateTitles.joinToString(", ")} into “$title”.")
                    }
                } else if (action.type == "split" && action.topicId != null && action.threadIds.isNotEmpty()) {
                    ThreadPoolAPI.topicSplit(auth, current, action.topicId!!, action.threadIds)
                    updateAskAction(messageId, actionId) { it.copy(status = "done", detail = "Split into a new topic.") }
                } else {
                    updateAskAction(messageId, actionId) { it.copy(status = "proposed") }
                }
            } catch (e: Exception) {
                updateAskAction(messageId, actionId) {
                    it.copy(status = "failed", detail = e.message ?: "Failed")
                }
            }
        }
    }

    fun dismissAskAction(messageId: String, actionId: String) {
        updateAskAction(messageId, actionId) { it.copy(status = "dismissed") }
    }

    /**
     * Merge picker in a chat: choose which candidate survives; every other thread id becomes a drop.
     */
    fun selectAskMergeKeep(messageId: String, actionId: String, keepId: String) {
        updateAskAction(messageId, actionId) { action ->
            val ids = action.candidateIds ?: emptyList()
            val titles = action.candidateTitles ?: emptyList()
            val i = ids.indexOf(keepId)
            val title = if (i >= 0 && i < titles.size) titles[i] else "Topic"
            action.copy(
                keepId = keepId,
                keepTitle = title,
                threadIds = action.threadIds.filter { it != keepId },
            )
        }
    }

    /** Multi-select variant: toggle whether a topic is among the drops; the keeper is left alone. */
    fun toggleAskMergeDrop(messageId: String, actionId: String, topicId: String) {
        updateAskAction(messageId, actionId) { action ->
            if (action.keepId == topicId) return@updateAskAction action
            val next = if (action.threadIds.contains(topicId)) {
                action.threadIds - topicId
            } else {
                action.threadIds + topicId
            }
            action.copy(threadIds = next)
        }
    }

    /** Replaces one action of a message in the selected conversation; returns the new action, or null if not found. */
    private fun updateAskAction(
        messageId: String,
        actionId: String,
        mutate: (AskChatAction) -> AskChatAction,
    ): AskChatAction? {
        val convo = askSelectedConversation() ?: return null
        val mi = convo.messages.indexOfFirst { it.id == messageId }
        if (mi < 0) return null
        val ai = convo.messages[mi].actions.indexOfFirst { it.id == actionId }
        if (ai < 0) return null
        val updatedAction = mutate(convo.messages[mi].actions[ai])
        val actions = convo.messages[mi].actions.toMutableList().apply { set(ai, updatedAction) }
        val messages = convo.messages.toMutableList().apply { set(mi, get(mi).copy(actions = actions)) }
        upsertAskConversation(convo.copy(updatedAt = System.currentTimeMillis(), messages = messages))
        return updatedAction
    }

    private fun updateAskMessage(messageId: String, transform: (AskChatMessage) -> AskChatMessage) {
        val convo = askSelectedConversation() ?: return
        val mi = convo.messages.indexOfFirst { it.id == messageId }
        if (mi < 0) return
        val messages = convo.messages.mapIndexed { i, m -> if (i == mi) transform(m) else m }
        upsertAskConversation(convo.copy(updatedAt = System.currentTimeMillis(), messages = messages))
    }

    /** After a merge succeeds in chat, fold the merged topics' citations and chips into the keeper. */
    private fun applyAskMergeToMessage(messageId: String, keepId: String, dropIds: List<String>, newTitle: String) {
        val touched = (dropIds + keepId).toSet()
        updateAskMessage(messageId) { m ->
            var canonical: AskChatCitation? = null
            val kept = m.citations.filter { c ->
                if (c.topicId !in touched) return@filter true
                val best = canonical
                if (best == null || c.quote.length > best.quote.length) canonical = c
                false
            }
            val merged = ArrayList(kept)
            merged.add(AskChatCitation(keepId, newTitle, canonical?.quote.orEmpty()))
            val topics = m.topics.filter { it.topicId !in touched } + AskChatTopicRef(keepId, newTitle)
            m.copy(citations = merged, topics = topics)
        }
        _askInspectorMessageId.value = messageId
    }

}
