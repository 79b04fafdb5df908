/*
 * Serializable conversation record tied to a space, carrying its message list.
 */
package ai.pellevio.threadpool.ask

import kotlinx.serialization.Serializable

/**
 * An omitted id or timestamp defaults to a random UUID or the current epoch milliseconds.
 */
@Serializable
data class AskConversation(
    val id: String = java.util.UUID.randomUUID().toString(),
    val spaceId: String,
    val title: String,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val messages: List<AskChatMessage> = emptyList()
)
