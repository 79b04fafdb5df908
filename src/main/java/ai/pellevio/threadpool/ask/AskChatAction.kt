package ai.pellevio.threadpool.ask

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * An action proposed in the Ask chat. Only [type] is required; a missing
 * [id] gets a random UUID and a missing [status] starts as `proposed`.
 */
@Serializable
data class AskChatAction(
    val id: String = UUID.randomUUID().toString(),
    val type: String,
    val keepId: String? = null,
    val dropId: String? = null,
    val keepTitle: String? = null,
    val dropTitle: String? = null,
    val topicId: String? = null,
    val topicTitle: String? = null,
    val threadIds: List<String> = emptyList(),
    val threadTitles: List<String> = emptyList(),
    val newTitle: String? = null,
    val reason: String? = null,
    /** Card lifecycle state. Defaults to `proposed`. */
    val status: String = "proposed",
    /** Result message for the card. */
    val resultMessage: String? = null,
    /** Candidate IDs. Default: null. */
    val candidateIds: List<String>? = null,
    /** Short labels for the candidates. */
    val candidateTitles: List<String>? = null,
    /** One-line summaries for the candidates. */
    val candidateSummaries: List<String>? = null
)
