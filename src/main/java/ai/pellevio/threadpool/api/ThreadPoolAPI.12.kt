package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.github.GithubAPIClient
import ai.pellevio.threadpool.integrations.SlackChannelPick
import ai.pellevio.threadpool.meeting.MeetingCard
import ai.pellevio.threadpool.meeting.MeetingSessionService
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.net.URLEncoder
import kotlin.text.Charsets

object ThreadPoolAPI {
    private val json = Json {
        ignoreUnknownKeys = true
    }

    suspend fun fetchMeetingSession(
        auth: SupabaseAuthClient,
        session: AuthSession,
        sessionId: String,
    ): List<MeetingCard> {
        val body = auth.callFunction(
            name = "meeting-session",
            method = "GET",
            accessToken = session.accessToken,
            query = "session_id=" + URLEncoder.encode(sessionId, Charsets.UTF_8.name()),
        )
        val root = json.parseToJsonElement(body).jsonObject
        errorFrom(body)
        return MeetingSessionService.parseCards(root["cards"]?.jsonArray)
    }

    suspend fun publishMeetingSession(
        auth: SupabaseAuthClient,
        session: AuthSession,
        sessionId: String,
        cards: List<MeetingCard>,
    ) {
        val payload = buildJsonObject {
            put("action", "publish")
            put("session_id", sessionId)
            putJsonArray("cards") {
                cards.forEach { card ->
                    add(MeetingSessionService.cardJson(card))
                }
            }
        }
        val body = auth.callFunction(
            name = "meeting-session",
            method = "POST",
            accessToken = session.accessToken,
            body = payload.toString(),
        )
        errorFrom(body)
    }

    suspend fun clearMeetingSession(
        auth: SupabaseAuthClient,
        session: AuthSession,
        sessionId: String,
    ) {
        val payload = buildJsonObject {
            put("action", "clear")
            put("session_id", sessionId)
        }
        val body = auth.callFunction(
            name = "meeting-session",
            method = "POST",
            accessToken = session.accessToken,
            body = payload.toString(),
        )
        errorFrom(body)
    }

    private fun parseSlackChannels(arr: JsonArray?): List<SlackChannelPick> {
        if (arr == null) return emptyList()
        val out = ArrayList<SlackChannelPick>()
        val seen = LinkedHashSet<String>()
        for (el in arr) {
            when {
                el is JsonPrimitive && el.isString -> {
                    val id = el.content.trim()
                    if (id.isNotEmpty() && seen.add(id)) {
                        out.add(SlackChannelPick(id, id, if (id.startsWith("D")) "im" else "channel"))
                    }
                }
                else -> {
                    val row = el.jsonObject
                    val id = row["id"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
                    if (id.isEmpty() || !seen.add(id)) continue
                    val name = row["name"]?.jsonPrimitive?.contentOrNull?.trim()
                        ?.takeIf { it.isNotEmpty() } ?: id
                    val kind = row["kind"]?.jsonPrimitive?.contentOrNull?.trim()
                        ?.takeIf { it.isNotEmpty() }
                        ?: if (id.startsWith("D")) "im" else "channel"
                    out.add(SlackChannelPick(id, name, kind))
                }
            }
        }
        return out
    }

    private fun parseGithubRepos(arr: JsonArray?): List<GithubAPIClient.RepoRef> {
        if (arr == null) return emptyList()
        val out = ArrayList<GithubAPIClient.RepoRef>()
        for (el in arr) {
            when {
                el is JsonPrimitive && el.isString -> {
                    val name = el.content.trim()
                    if (name.isNotEmpty()) out.add(GithubAPIClient.RepoRef(name, name, false))
                }
                else -> {
                    val row = el.jsonObject
                    val full = row["full_name"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }
                        ?: row["fullName"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }
                    if (full.isNullOrEmpty()) continue
                    val id = row["id"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() } ?: full
                    val priv = row["private"]?.jsonPrimitive?.booleanOrNull
                        ?: row["isPrivate"]?.jsonPrimitive?.booleanOrNull
                        ?: false
                    out.add(GithubAPIClient.RepoRef(id, full, priv))
                }
            }
        }
        return out
    }

    // Entries whose value converts to null are left out.
    private fun jsonObjectToMap(obj: JsonObject): Map<String, Any> {
        val out = LinkedHashMap<String, Any>(obj.size)
        for ((key, value) in obj) {
            val any = jsonElementToAny(value) ?: continue
            out[key] = any
        }
        return out
    }

    private fun jsonElementToAny(el: JsonElement): Any? {
        return when (el) {
            is JsonNull -> null
            is JsonPrimitive -> when {
                el.isString -> el.content
                el.booleanOrNull != null -> el.booleanOrNull
                el.intOrNull != null -> el.intOrNull
                else -> el.content
            }
            is JsonArray -> el.mapNotNull { jsonElementToAny(it) }
            is JsonObject -> jsonObjectToMap(el)
        }
    }
}
