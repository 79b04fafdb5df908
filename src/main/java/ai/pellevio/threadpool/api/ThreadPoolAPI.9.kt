package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import android.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ThreadPoolAPI {
    companion object {
        private val json = Json { ignoreUnknownKeys = true }
    }

    /** Parse the ask reply body into topics, citations, the "none" flag and the answer text. */
    private fun parseAskResponse(body: String): AskResponse {
        val obj = json.parseToJsonElement(body).jsonObject
        errorFrom(body)
        // Topic rows without an id are skipped.
        val topics = obj["topics"]?.jsonArray?.mapNotNull { el ->
            val row = el.jsonObject
            val id = row["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            AskTopicSummary(
                id,
                row["title"]?.jsonPrimitive?.contentOrNull ?: "",
                row["summary"]?.jsonPrimitive?.contentOrNull ?: "",
            )
        } ?: emptyList()
        val citations = obj["citations"]?.jsonArray?.mapNotNull { el ->
            val row = el.jsonObject
            AskCitationRow(
                row["topicId"]?.jsonPrimitive?.contentOrNull,
                row["quote"]?.jsonPrimitive?.contentOrNull,
                row["who"]?.jsonPrimitive?.contentOrNull,
                row["when"]?.jsonPrimitive?.contentOrNull,
            )
        } ?: emptyList()
        val none = obj["none"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false
        val answer = obj["answer"]?.jsonPrimitive?.contentOrNull
        return AskResponse(none, answer, topics, citations)
    }

    /** Recover a Base64 string from a bytea field that may arrive as a string,
     *  an int array of bytes, or an object keyed by byte index. */
    private fun asBase64String(el: JsonElement?): String? {
        if (el == null || el is JsonNull) return null
        // String form: strip whitespace, since Base64 may be line-wrapped.
        if (el is JsonPrimitive && el.isString) {
            val s = el.content.replace(Regex("\\s"), "")
            return s.ifEmpty { null }
        }
        // Int array of bytes.
        if (el is JsonArray && el.isNotEmpty()) {
            val ints = el.mapNotNull { it.jsonPrimitive.intOrNull }
            if (ints.size != el.size) return null
            val raw = ints.map { it.toByte() }.toByteArray()
            // Attempt 1 — the bytes are already a Base64 string in ASCII: pass it through.
            val utf8 = String(raw, Charsets.UTF_8).replace(Regex("\\s"), "")
            if (Regex("^[A-Za-z0-9+/_-]+=*$").matches(utf8)) return utf8
            // Attempt 2 — opaque bytes: encode them as standard Base64 without line wraps.
            return Base64.encodeToString(raw, Base64.NO_WRAP)
        }
        // …or a {"0":123,"1":34,…} JSON map; converted to an array when the keys run 0..n-1.
        if (el is JsonObject && el.isNotEmpty()) {
            if (el.keys.all { it.toIntOrNull() != null }) {
                val keys = el.keys.mapNotNull { it.toIntOrNull() }.sorted()
                if (keys.firstOrNull() == 0 && keys.last() == keys.size - 1) {
                    return asBase64String(JsonArray(keys.map { el.getValue(it.toString()) }))
                }
            }
        }
        return null
    }

    /** Throw an [AuthException] carrying the body's "error" message, if it has one. */
    private fun errorFrom(text: String) {
        val err = json.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.contentOrNull
        if (!err.isNullOrEmpty()) throw AuthException(err)
    }

    /**
     * Start an OAuth provider connect (e.g. "github"). oauth-start builds the
     * provider authorize URL and returns it; the optional client redirect is
     * only sent when it is not blank.
     */
    @Throws(AuthException::class)
    suspend fun oauthStart(auth: SupabaseAuthClient, session: AuthSession, platform: String, clientRedirect: String? = null): String {
        val body = buildJsonObject {
            put("platform", platform)
            if (!clientRedirect.isNullOrBlank()) put("client_redirect", clientRedirect)
        }.toString()
        val text = auth.callFunction("oauth-start", "POST", session.accessToken, body)
        val obj = json.parseToJsonElement(text).jsonObject
        errorFrom(text)
        return obj["url"]?.jsonPrimitive?.contentOrNull
            ?: throw AuthException("oauth-start did not return a connect URL")
    }

}
