/*
 * Serializable record of one chat message and its attached citations, topics and actions.
 */
package ai.pellevio.threadpool.ask

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class AskChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: String,
    val text: String,
    val createdAt: Long = System.currentTimeMillis(),
    val citations: List<AskChatCitation> = emptyList(),
    val topics: List<AskChatTopicRef> = emptyList(),
    val actions: List<AskChatAction> = emptyList()
)
