package ai.pellevio.threadpool.ask

import kotlinx.serialization.Serializable

/**
 * One cited quote on an Ask-for-answer response.
 *
 * @property topicId Spine topic id.
 * @property title   Topic/card title shown in the answer.
 * @property quote   The cited quote's text.
 * @property who     Attribution/speaker, if known.
 * @property whenText When this quote was said/written, human-readable, if known.
 * @property url     Source permalink, if known.
 */
@Serializable
data class AskChatCitation(
    val topicId: String,
    val title: String,
    val quote: String,
    val who: String = "",
    val whenText: String = "",
    val url: String? = null,
)
