package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject

/** Client for the app's Supabase functions. */
object ThreadPoolAPI {
    private val json = Json { ignoreUnknownKeys = true }
    suspend fun billingAction(
        auth: SupabaseAuthClient,
        session: AuthSession,
        action: String,
        successUrl: String?,
        cancelUrl: String?,
        returnUrl: String?,
    ): String {
        val body = buildString {
            append("{\"action\":\"$action\"")
            if (!successUrl.isNullOrBlank()) append(",\"success_url\":\"$successUrl\"")
            if (!cancelUrl.isNullOrBlank()) append(",\"cancel_url\":\"$cancelUrl\"")
            if (!returnUrl.isNullOrBlank()) append(",\"return_url\":\"$returnUrl\"")
            append("}")
        }
        val raw = auth.callFunction("billing", "POST", session.accessToken, body)
        val root = json.parseToJsonElement(raw).jsonObject
        return root["url"]?.jsonPrimitive?.contentOrNull
            ?: throw AuthException(root["error"]?.jsonPrimitive?.contentOrNull ?: "Invalid /billing response")
    }

    /** Posts a question to the named function and returns its JSON reply. */
    private suspend fun askFunction(
        auth: SupabaseAuthClient,
        session: AuthSession,
        name: String,
        question: String,
        topicIds: List<String>?,
        cosines: Map<String, Double>?,
        clientJudge: Boolean,
    ): JSONObject {
        val body = buildString {
            val q = question.replace("\\", "\\\\").replace("\"", "\\\"")
            append("{\"question\":\"$q\"")
            // Opt this request into client-side judging.
            if (clientJudge) append(",\"client_judge\":true")
            if (!topicIds.isNullOrEmpty()) {
                append(",\"topicIds\":[")
                topicIds.forEachIndexed { i, id -> if (i > 0) append(',') ; append("\"$id\"") }
                append(']')
            }
            // Client-computed cosines, keyed by id.
            if (!cosines.isNullOrEmpty()) {
                append(",\"cosines\":{")
                cosines.entries.forEachIndexed { i, (id, c) ->
                    if (i > 0) append(',')
                    append("\"$id\":$c")
                }
                append("}")
            }
            append("}")
        }
        val raw = auth.callFunction(name, "POST", session.accessToken, body)
        val root = org.json.JSONObject(raw)
        if (root.optString("error", "").isNotEmpty()) throw AuthException(root.optString("error"))
        return root
    }

    /** Fetches a topic's detail row. */
    suspend fun topicDetail(
        auth: SupabaseAuthClient,
        session: AuthSession,
        topicId: String,
    ): TopicRow {
        val body = "{\"action\":\"detail\",\"topicId\":\"$topicId\"}"
        val raw = auth.callFunction("topics", "POST", session.accessToken, body)
        val root = json.parseToJsonElement(raw).jsonObject
        val topic = root["topic"]?.jsonObject
            ?: throw AuthException(root["error"]?.jsonPrimitive?.contentOrNull ?: "topic not found")
        return parseTopicRow(topic) ?: throw AuthException("invalid topic detail")
    }

    /** Sets whether the user follows a topic, optionally with its revive-on-activity flag. */
    suspend fun topicFollow(
        auth: SupabaseAuthClient,
        session: AuthSession,
        topicId: String,
        following: Boolean,
        reviveOnActivity: Boolean? = null,
    ) {
        val reviveField = if (reviveOnActivity != null) {
            ",\"reviveOnActivity\":$reviveOnActivity"
        } else ""
        val body = "{\"action\":\"follow\",\"topicId\":\"$topicId\",\"following\":$following$reviveField}"
        val raw = auth.callFunction("topics", "POST", session.accessToken, body)
        errorFrom(raw)
    }

    suspend fun topicHistoryClaim(auth: SupabaseAuthClient, session: AuthSession): String {
        val raw = auth.callFunction("topic-history", "POST", session.accessToken, "{\"action\":\"claim\"}")
        val root = json.parseToJsonElement(raw).jsonObject
        val error = root["error"]?.jsonPrimitive?.contentOrNull
        if (!error.isNullOrEmpty()) throw AuthException(error)
        if (root["status"]?.jsonPrimitive?.contentOrNull == "already_running") {
            throw AuthException("Topic backfill already running")
        }
        return root["leaseId"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }
            ?: throw AuthException("topic-history claim missing leaseId")
    }

    suspend fun topicHistoryRelease(auth: SupabaseAuthClient, session: AuthSession, leaseId: String) {
        runCatching {
            auth.callFunction("topic-history", "POST", session.accessToken, "{\"action\":\"release\",\"leaseId\":\"$leaseId\"}")
        }
    }

}
