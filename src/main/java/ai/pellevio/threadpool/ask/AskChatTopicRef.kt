/*
 * Holds a topic's id and title as one kotlinx-serializable value.
 */
package ai.pellevio.threadpool.ask

import kotlinx.serialization.Serializable

@Serializable
data class AskChatTopicRef(val topicId: String, val title: String)
