package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.google.GoogleSyncSources
import ai.pellevio.threadpool.jira.JiraAPIClient
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.json.JSONArray

object ThreadPoolAPI {

    private fun parseJiraProjects(arr: JsonArray?): List<JiraAPIClient.JiraProjectRef> {
        if (arr == null) return emptyList()
        return arr.mapNotNull {
            val o = it.jsonObject
            val key = o["key"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            if (key.isEmpty()) return@mapNotNull null
            // Missing or empty id / name fall back to the project key
            val id = o["id"]?.jsonPrimitive?.contentOrNull?.takeIf { k -> k.isNotEmpty() } ?: key
            val name = o["name"]?.jsonPrimitive?.contentOrNull?.takeIf { n -> n.isNotEmpty() } ?: key
            JiraAPIClient.JiraProjectRef(id, key, name)
        }
    }

    private fun parseGoogleSync(obj: JsonObject?): GoogleSyncSources {
        if (obj == null) return GoogleSyncSources.DEFAULT
        // Each value is kept as a Boolean, an Int or its string content, in that order of preference
        val map = obj.mapValues { (_, v) ->
            val p = v.jsonPrimitive
            when {
                p.booleanOrNull != null -> p.booleanOrNull
                p.intOrNull != null -> p.intOrNull
                else -> p.contentOrNull
            }
        }
        return GoogleSyncSources.fromMap(map)
    }

    private fun JsonObjectBuilder.putMetadataValue(key: String, v: Any) {
        when (v) {
            is Map<*, *> -> put(key, metadataMapToJsonObject(v))
            is List<*> ->
                putJsonArray(key) {
                    v.forEach { item ->
                        when (item) {
                            is Map<*, *> -> add(metadataMapToJsonObject(item))
                            is String -> add(JsonPrimitive(item))
                            is Number -> add(JsonPrimitive(item))
                            is Boolean -> add(JsonPrimitive(item))
                            else -> add(JsonPrimitive(item?.toString() ?: ""))
                        }
                    }
                }
            is String -> put(key, v)
            is Number -> put(key, v)
            is Boolean -> put(key, v)
            else -> put(key, v.toString())
        }
    }

    /** Entries with a null key or a null value are skipped. */
    private fun metadataMapToJsonObject(raw: Map<*, *>): JsonObject =
        buildJsonObject {
            raw.forEach { (kAny, v) ->
                val k = kAny?.toString() ?: return@forEach
                when (v) {
                    null -> {}
                    is String -> put(k, v)
                    is Number -> put(k, v)
                    is Boolean -> put(k, v)
                    is Map<*, *> -> put(k, metadataMapToJsonObject(v))
                    is List<*> ->
                        putJsonArray(k) {
                            v.forEach { item ->
                                when (item) {
                                    is Map<*, *> -> add(metadataMapToJsonObject(item))
                                    is String -> add(JsonPrimitive(item))
                                    is Number -> add(JsonPrimitive(item))
                                    is Boolean -> add(JsonPrimitive(item))
                                    else -> add(JsonPrimitive(item?.toString() ?: ""))
                                }
                            }
                        }
                    else -> put(k, v.toString())
                }
            }
        }

    data class AskRetrieveResult(
        val cards: JSONArray,
        val slackNames: Map<String, String>
    )


    data class OAuthFinishResult(
        val team: String?,
        val clientTokens: ClientOAuthTokens?
    )

    data class ClientOAuthTokens(
        val accessToken: String,
        val refreshToken: String?,
        val botToken: String?,
        val expiresAt: String?,
        val scopes: List<String>,
        val metadata: Map<String, Any>
    )

    data class OAuthRefreshResult(
        val accessToken: String,
        val refreshToken: String?,
        val expiresAt: String?
    )
}
