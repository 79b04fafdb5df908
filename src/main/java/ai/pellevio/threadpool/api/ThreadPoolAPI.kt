package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.topics.TopicCatalogQuery
import java.io.UnsupportedEncodingException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.content
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// Calls to the server's functions and the parsing of their JSON replies.
object ThreadPoolAPI {

    private val json = Json { ignoreUnknownKeys = true }

    @Throws(AuthException::class)
    suspend fun me(auth: SupabaseAuthClient, session: AuthSession): MeResponse {
        val body = auth.callFunction("me", "GET", session.accessToken)
        val obj = json.parseToJsonElement(body).jsonObject
        obj["user"]?.jsonObject ?: throw AuthException("Invalid /me response")
        val spaces = parseSpaces(obj["spaces"])
        val email = obj["user"]?.jsonObject?.get("email")?.jsonPrimitive?.contentOrNull
        return MeResponse(email, spaces)
    }

    suspend fun spaceAction(
        auth: SupabaseAuthClient,
        session: AuthSession,
        action: String,
        id: String? = null,
        name: String? = null,
    ): SpaceActionResult {
        val payload = buildJsonObject {
            put("action", action)
            if (id != null) put("id", id)
            if (name != null) put("name", name)
        }
        val body = auth.callFunction("spaces", "POST", session.accessToken, payload.toString())
        val obj = json.parseToJsonElement(body).jsonObject
        errorFrom(body)
        return parseSpaceActionResult(obj)
    }

    internal fun parseSpaceActionResult(obj: JsonObject): SpaceActionResult {
        val createdId = obj["space"]?.jsonObject?.get("id")?.jsonPrimitive?.contentOrNull
        return SpaceActionResult(
            spaces = parseSpaces(obj["spaces"]),
            activeSpaceId = obj["active_space_id"]?.jsonPrimitive?.contentOrNull,
            createdSpaceId = createdId,
        )
    }

    suspend fun notifications(auth: SupabaseAuthClient, session: AuthSession): List<NotificationRow> {
        val body = auth.callFunction("notifications", "GET", session.accessToken)
        val obj = json.parseToJsonElement(body).jsonObject
        val arr = obj["threads"]?.jsonArray ?: obj["notifications"]?.jsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val row = el.jsonObject
            val id = row["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            NotificationRow(
                id = id,
                title = row["title"]?.jsonPrimitive?.contentOrNull
                    ?: row["subject"]?.jsonPrimitive?.contentOrNull ?: "",
                summary = row["summary"]?.jsonPrimitive?.contentOrNull
                    ?: row["preview"]?.jsonPrimitive?.contentOrNull ?: "",
                attention = row["attention"]?.jsonPrimitive?.contentOrNull ?: "participated",
                personName = row["personName"]?.jsonPrimitive?.contentOrNull ?: "",
                encryptionVersion = row["encryptionVersion"]?.jsonPrimitive?.int
                    ?: row["encryption_version"]?.jsonPrimitive?.int ?: 0,
                encryptedPayload = asBase64String(
                    row["encryptedPayload"] ?: row["encrypted_payload"],
                ),
            )
        }
    }

    @Throws(UnsupportedEncodingException::class)
    suspend fun topicCatalog(
        auth: SupabaseAuthClient,
        session: AuthSession,
        filter: String = "following",
        limit: Int = 20,
        offset: Int = 0,
        q: String = "",
    ): TopicCatalogApiPage {
        val query = TopicCatalogQuery.build(filter, limit, offset, q)
        val body = auth.callFunction("topics", "GET", session.accessToken, query = "?$query")
        val obj = json.parseToJsonElement(body).jsonObject
        val rows = obj["topics"]?.jsonArray ?: return TopicCatalogApiPage(emptyList(), 0, false)
        return TopicCatalogApiPage(
            topics = rows.mapNotNull { parseTopicRow(it.jsonObject) },
            total = obj["total"]?.jsonPrimitive?.int ?: rows.size,
            hasMore = obj["hasMore"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false,
        )
    }

}
