/*
 * Converts meeting cards between JSON payloads and MeetingCard values, builds pre-brief cards
 * locally, and picks the session id to publish under. parseCards hands each array element to
 * parseCard, which drops rows lacking a recognized kind, a title or a body. cardJson writes the
 * keys parseCard reads: kind, title, body and citations with topicId and label. No state is held
 * between calls.
 */
package ai.pellevio.threadpool.meeting

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Meeting-mode helpers over JSON card payloads.
 */
object MeetingSessionService {
    /** Parse guide `cards` array; rows missing a known kind, title or body are skipped. */
    fun parseCards(rows: JsonArray?): List<MeetingCard> {
        // A null array yields an empty list, not an error.
        if (rows == null) {
            return emptyList()
        }
        return rows.mapNotNull { el -> parseCard(el) }
    }

    private fun parseCard(el: JsonElement): MeetingCard? {
        // jsonObject throws for an element that is not an object, so only rows with missing or
        // null fields are skipped.
        val row = el.jsonObject
        // contentOrNull is null for JSON null, and a numeric value yields its text, so a kind of 3
        // is looked up as "3".
        val kindWire = row["kind"]?.jsonPrimitive?.contentOrNull ?: return null
        val kind = MeetingCardKind.fromWire(kindWire) ?: return null
        val title = row["title"]?.jsonPrimitive?.contentOrNull ?: return null
        val body = row["body"]?.jsonPrimitive?.contentOrNull ?: return null
        // A missing or non-array citations value gives an empty list; a citation without topicId
        // or label is dropped while the card is kept.
        val citations =
            (row["citations"] as? JsonArray)?.mapNotNull { item ->
                val obj = item.jsonObject
                val topicId = obj["topicId"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                val label = obj["label"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                MeetingCard.Citation(topicId = topicId, label = label)
            }.orEmpty()
        return MeetingCard(
            kind = kind,
            title = title,
            body = body,
            citations = citations,
        )
    }

    /** Builds a pre-brief card locally; a blank context falls back to a default title. */
    fun prebriefCard(
        context: String,
        body: String,
    ): MeetingCard =
        MeetingCard(
            kind = MeetingCardKind.PREBRIEF,
            title = context.trim().ifEmpty { "Meeting pre-brief" },
            body = body,
        )

    /** Card payload — always includes title/body; citations only when present. */
    fun cardJson(card: MeetingCard): JsonObject =
        JsonObject(
            buildMap {
                put("kind", JsonPrimitive(card.kind.wire))
                put("title", JsonPrimitive(card.title))
                put("body", JsonPrimitive(card.body))
                // parseCard reads an absent citations key as an empty list, so leaving the key out
                // keeps the round trip equivalent.
                if (card.citations.isNotEmpty()) {
                    put(
                        "citations",
                        JsonArray(
                            card.citations.map { c ->
                                JsonObject(
                                    mapOf(
                                        "topicId" to JsonPrimitive(c.topicId),
                                        "label" to JsonPrimitive(c.label),
                                    ),
                                )
                            },
                        ),
                    )
                }
            },
        )

    /**
     * A blank companion id falls back, so "  " returns fallbackSessionId and " abc " returns
     * "abc"; the fallback itself is returned untrimmed.
     */
    fun resolvePublishSessionId(
        companionSessionId: String,
        fallbackSessionId: String,
    ): String = companionSessionId.trim().ifEmpty { fallbackSessionId }
}
