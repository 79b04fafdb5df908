package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.TopicE2EE
import ai.pellevio.threadpool.ingest.SlackChannelRef
import android.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object ThreadPoolAPIIngest {
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun topicMerge(auth: SupabaseAuthClient, session: AuthSession, keepId: String, dropId: String): TopicMergeResult {
        val payload = buildJsonObject {
            put("action", "merge")
            put("keepId", keepId)
            put("dropId", dropId)
        }
        val body = auth.callFunction("topics", "POST", session.accessToken, payload.toString())
        val root = json.parseToJsonElement(body).jsonObject
        val id = root["keepId"]?.jsonPrimitive?.contentOrNull
            ?: throw AuthException(root["error"]?.jsonPrimitive?.contentOrNull ?: "merge failed")
        return TopicMergeResult(
            keepId = id,
            memberSummaries = root["memberSummaries"]?.jsonArray?.mapNotNull {
                it.jsonPrimitive.contentOrNull
            } ?: emptyList(),
            priorTitle = root["priorTitle"]?.jsonPrimitive?.contentOrNull ?: "",
            priorSummary = root["priorSummary"]?.jsonPrimitive?.contentOrNull ?: "",
        )
    }

    /**
     * Encrypts the new title/summary client-side and commits the rollup.
     */
    suspend fun topicRollup(
        auth: SupabaseAuthClient,
        session: AuthSession,
        topicId: String,
        title: String,
        summary: String,
        embedding: List<Double>,
        sdk: ByteArray,
    ) {
        val enc = TopicE2EE.encryptRollup(title, summary, sdk)
        val payload = buildJsonObject {
            put("action", "rollup")
            put("topicId", topicId)
            put("title", title)
            put("summary", summary)
            put("embedding", doubleListJson(embedding))
            put("encryptedPayload", Base64.encodeToString(enc.payload, Base64.NO_WRAP))
            put("encryptionVersion", 1)
            put("summaryHash", enc.summaryHash)
        }
        auth.callFunction("topic-commit", "POST", session.accessToken, payload.toString())
    }

    private fun parseSlackChannelRef(row: JsonObject): SlackChannelRef? {
        val id = row["id"]?.jsonPrimitive?.contentOrNull ?: return null
        return SlackChannelRef(
            id = id,
            name = row["name"]?.jsonPrimitive?.contentOrNull,
            lastTs = row["lastTs"]?.jsonPrimitive?.contentOrNull ?: "0",
            backfillDone = row["backfillDone"]?.jsonPrimitive?.booleanOrNull ?: false,
            oldest = row["oldest"]?.jsonPrimitive?.contentOrNull ?: "0",
        )
    }

    /**
     * Reads a channel's active topics. When the SDK key is given, an encrypted
     * payload, if present, is decrypted and its title, summary and participants
     * replace the plain ones.
     */
    private fun parseChannelActiveTopics(arr: JsonArray?, sdk: ByteArray?): List<ChannelActiveTopic> {
        if (arr == null) return emptyList()
        return arr.mapNotNull { el ->
            val o = el.jsonObject
            val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            var title = o["title"]?.jsonPrimitive?.contentOrNull ?: ""
            var summary = o["summary"]?.jsonPrimitive?.contentOrNull ?: ""
            var participants = o["participants"]?.jsonArray?.mapNotNull { p ->
                val po = p.jsonObject
                val name = po["display_name"]?.jsonPrimitive?.contentOrNull
                    ?: po["name"]?.jsonPrimitive?.contentOrNull
                if (name.isNullOrEmpty()) null
                else mapOf("name" to name, "involvement" to (po["involvement"]?.jsonPrimitive?.contentOrNull ?: ""))
            } ?: emptyList()
            if (sdk != null) {
                val enc = o["encryptedPayload"]?.jsonPrimitive?.contentOrNull
                    ?: o["encrypted_payload"]?.jsonPrimitive?.contentOrNull
                val payload = TopicE2EE.decodeBase64(enc)?.let {
                    runCatching { TopicE2EE.decryptPayload(it, sdk) }.getOrNull()
                }
                if (payload != null) {
                    title = payload.title
                    summary = payload.summary
                    payload.participants?.let { plist ->
                        participants = plist.mapNotNull { p ->
                            (p["display_name"] ?: p["name"])?.trim()
                                ?.takeIf { it.isNotEmpty() }
                                ?.let { mapOf("name" to it, "involvement" to (p["involvement"] ?: "")) }
                        }
                    }
                }
            }
            ChannelActiveTopic(
                id = id,
                title = title,
                summary = summary,
                attention = o["attention"]?.jsonPrimitive?.contentOrNull ?: "participated",
                entityKeys = o["entityKeys"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList(),
                participants = participants,
            )
        }
    }

}
