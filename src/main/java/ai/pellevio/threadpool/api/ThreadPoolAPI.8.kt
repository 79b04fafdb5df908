package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.auth.AuthException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object ThreadPoolAPI {

    private val json = Json { ignoreUnknownKeys = true }

    private fun sourcePlacesFromRow(row: JsonObject): List<String> {
        val arr =
            row["sourceLinks"]?.jsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el.jsonObject
            val label = o["place_label"]?.jsonPrimitive?.contentOrNull
                ?: o["placeLabel"]?.jsonPrimitive?.contentOrNull
            // An empty label falls back to the raw place value
            if (!label.isNullOrEmpty()) label else o["place"]?.jsonPrimitive?.contentOrNull
        }
    }

    private fun parseSpaces(el: JsonElement?): List<SpaceInfo> {
        if (el == null) return emptyList()
        return el.jsonArray.mapNotNull { row ->
            val o = row.jsonObject
            val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            SpaceInfo(
                id = id,
                name = o["name"]?.jsonPrimitive?.contentOrNull ?: id,
            )
        }
    }

    private fun parsePeopleCatalog(body: String): PeopleCatalogApiPage {
        val root = json.parseToJsonElement(body).jsonObject
        errorFrom(body)
        val arr = root["people"]?.jsonArray ?: JsonArray(emptyList())
        return PeopleCatalogApiPage(
            people = arr.mapNotNull { parsePersonCatalogRow(it.jsonObject) },
            total = root["total"]?.jsonPrimitive?.int ?: 0,
            hasMore = root["hasMore"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false,
        )
    }

    private fun parsePersonCatalogRow(o: JsonObject): PersonCatalogRow? {
        val displayName = o["displayName"]?.jsonPrimitive?.contentOrNull ?: return null
        return PersonCatalogRow(
            displayName = displayName,
            personId = o["personId"]?.jsonPrimitive?.contentOrNull,
            needsMeCount = o["needsMeCount"]?.jsonPrimitive?.int ?: 0,
            blockingMeCount = o["blockingMeCount"]?.jsonPrimitive?.int ?: 0,
            participatedCount = o["participatedCount"]?.jsonPrimitive?.int ?: 0,
            topicCount = o["topicCount"]?.jsonPrimitive?.int ?: 0,
            lastInteraction = o["lastInteraction"]?.jsonPrimitive?.contentOrNull,
            platforms = o["platforms"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }
                ?: emptyList(),
        )
    }

    @Throws(AuthException::class)
    private fun parsePersonDetail(body: String): PersonDetailResponse {
        val root = json.parseToJsonElement(body).jsonObject
        errorFrom(body)
        val person = root["person"]?.jsonObject ?: throw AuthException("person not found")
        val topicsBuckets = root["topics"]?.jsonObject ?: JsonObject(emptyMap())
        val statsObj = person["stats"]?.jsonObject
        val summary = PersonSummary(
            id = person["id"]?.jsonPrimitive?.contentOrNull,
            displayName = person["displayName"]?.jsonPrimitive?.contentOrNull ?: "",
            avatarUrl = person["avatarUrl"]?.jsonPrimitive?.contentOrNull,
            stats = PersonStats(
                topicCount = statsObj?.get("topicCount")?.jsonPrimitive?.int ?: 0,
                needsMeCount = statsObj?.get("needsMeCount")?.jsonPrimitive?.int ?: 0,
                blockingMeCount = statsObj?.get("blockingMeCount")?.jsonPrimitive?.int ?: 0,
                lastInteraction = statsObj?.get("lastInteraction")?.jsonPrimitive?.contentOrNull,
            ),
        )
        return PersonDetailResponse(
            person = summary,
            topics = PersonTopicsBucket(
                needsMe = parsePersonTopicRows(topicsBuckets["needsMe"]),
                blockingMe = parsePersonTopicRows(topicsBuckets["blockingMe"]),
                participated = parsePersonTopicRows(topicsBuckets["participated"]),
                unfollowed = parsePersonTopicRows(topicsBuckets["unfollowed"]),
            ),
        )
    }

    private fun parsePersonTopicRows(el: JsonElement?): List<PersonTopicRow> {
        if (el == null) return emptyList()
        return el.jsonArray.mapNotNull { row ->
            val o = row.jsonObject
            val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            PersonTopicRow(
                id = id,
                title = o["title"]?.jsonPrimitive?.contentOrNull ?: "",
                summary = o["summary"]?.jsonPrimitive?.contentOrNull,
                personRelation = o["personRelation"]?.jsonPrimitive?.contentOrNull ?: "",
                involvement = o["involvement"]?.jsonPrimitive?.contentOrNull ?: "",
                lastActivity = o["lastActivity"]?.jsonPrimitive?.contentOrNull ?: "",
                encryptionVersion = o["encryptionVersion"]?.jsonPrimitive?.int
                    ?: o["encryption_version"]?.jsonPrimitive?.int
                    ?: 0,
                encryptedPayload = asBase64String(o["encryptedPayload"] ?: o["encrypted_payload"]),
            )
        }
    }
}
