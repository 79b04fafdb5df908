package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.ingest.TopicMergedMaps
import ai.pellevio.threadpool.ingest.TopicNeighborHit
import ai.pellevio.threadpool.ingest.TopicRollupHint
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// Turns JSON rows into rollup hints and neighbour hits, and converts JSON values to plain maps,
// lists and JSON arrays.
object ThreadPoolAPIIngest {
    private fun parseRollupHint(row: JsonObject): TopicRollupHint? {
        val id = row["id"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() } ?: return null
        val neighbors = row["neighbors"]?.jsonArray?.mapNotNull {
            neighborHit(it.jsonObject)
        } ?: emptyList()
        val merged = row["merged"]?.jsonObject ?: JsonObject(emptyMap())
        return TopicRollupHint(
            incomingNodeId = id,
            matched = row["matched"]?.jsonPrimitive?.booleanOrNull ?: false,
            matchReason = row["matchReason"]?.jsonPrimitive?.contentOrNull
                ?: if (row["matched"]?.jsonPrimitive?.booleanOrNull == true) "matched" else "created",
            priorTitle = row["priorTitle"]?.jsonPrimitive?.contentOrNull ?: "",
            priorSummary = row["priorSummary"]?.jsonPrimitive?.contentOrNull ?: "",
            incomingTitle = row["incomingTitle"]?.jsonPrimitive?.contentOrNull ?: "",
            incomingSummary = row["incomingSummary"]?.jsonPrimitive?.contentOrNull ?: "",
            memberSummaries = row["memberSummaries"]?.jsonArray
                ?.mapNotNull { it.jsonPrimitive.contentOrNull }
                ?: emptyList(),
            neighbors = neighbors,
            grayNeighbor = row["grayNeighbor"]?.jsonObject?.let { neighborHit(it) },
            merged = TopicMergedMaps(
                entityKeys = merged["entityKeys"]?.jsonArray
                    ?.mapNotNull { it.jsonPrimitive.contentOrNull }
                    ?: emptyList(),
                people = merged["people"]?.jsonArray
                    ?.mapNotNull { it.jsonPrimitive.contentOrNull }
                    ?: emptyList(),
                blockedBy = merged["blockedBy"]?.jsonArray
                    ?.mapNotNull { it.jsonPrimitive.contentOrNull }
                    ?: emptyList(),
                blocking = merged["blocking"]?.jsonArray
                    ?.mapNotNull { it.jsonPrimitive.contentOrNull }
                    ?: emptyList(),
                sourceLinkCount = merged["sourceLinkCount"]?.jsonPrimitive?.int ?: 0,
            ),
        )
    }

    private fun neighborHit(n: JsonObject): TopicNeighborHit? {
        val nid = n["id"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() } ?: return null
        return TopicNeighborHit(
            id = nid,
            title = n["title"]?.jsonPrimitive?.contentOrNull ?: "",
            cosine = n["cosine"]?.jsonPrimitive?.double ?: 0.0,
            summary = n["summary"]?.jsonPrimitive?.contentOrNull ?: "",
        )
    }

    private fun jsonObjectToMap(obj: JsonObject?): Map<String, Any?> {
        if (obj == null) return emptyMap()
        return obj.mapValues { (_, v) -> jsonElementToAny(v) }
    }

    private fun jsonElementToAny(el: JsonElement): Any? = when (el) {
        is JsonPrimitive -> when {
            el.isString -> el.content
            el.booleanOrNull != null -> el.boolean
            el.content.toDoubleOrNull() != null -> el.content.toDouble()
            el.content.toLongOrNull() != null -> el.content.toLong()
            else -> el.content
        }
        is JsonArray -> el.map { jsonElementToAny(it) }
        is JsonObject -> jsonObjectToMap(el)
        else -> null
    }

    private fun stringListJson(values: List<String>): JsonArray = buildJsonArray {
        values.forEach { add(JsonPrimitive(it)) }
    }

    private fun doubleListJson(values: List<Double>): JsonArray = buildJsonArray {
        values.forEach { add(JsonPrimitive(it)) }
    }

    private fun mapListToJson(values: List<Map<String, String>>): JsonArray = buildJsonArray {
        values.forEach { row ->
            add(buildJsonObject {
                row.forEach { (k, v) -> put(k, v) }
            })
        }
    }
}
