package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.ingest.SlackChannelRef
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

object ThreadPoolAPIIngest {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Registers the selected channels with the slack-ingest worker.
     * `channels` = [(channelId, name)]; the name is sent only when known.
     * Returns the server-normalized channel refs, or an empty list when the reply has no "channels".
     */
    suspend fun slackRegisterChannels(
        auth: SupabaseAuthClient, session: AuthSession,
        channels: List<Pair<String, String?>>,
    ): List<SlackChannelRef> {
        val channelsJson = buildJsonArray {
            for ((id, name) in channels) add(buildJsonObject {
                put("id", id); name?.let { put("name", it) }
            })
        }
        val payload = buildJsonObject {
            put("action", "register-channels")
            put("channels", channelsJson)
        }.toString()
        val body = auth.callFunction("slack-ingest", "POST", session.accessToken, payload)
        val arr = json.parseToJsonElement(body).jsonObject["channels"]?.jsonArray ?: return emptyList()
        return arr.mapNotNull { parseSlackChannelRef(it.jsonObject) }
    }

    /** Fetches the active topics of a Slack channel and parses them with `sdk`. */
    suspend fun slackActiveTopics(
        auth: SupabaseAuthClient, session: AuthSession, channel: String, sdk: ByteArray,
    ): List<ChannelActiveTopic> {
        val payload = buildJsonObject {
            put("action", "active-topics"); put("channel", channel)
        }.toString()
        val body = auth.callFunction("slack-ingest", "POST", session.accessToken, payload)
        val arr = json.parseToJsonElement(body).jsonObject["activeTopics"]?.jsonArray
        return parseChannelActiveTopics(arr, sdk)
    }

    /** Commit the channel's cursor + backfill flag. */
    suspend fun slackAck(
        auth: SupabaseAuthClient, session: AuthSession, channel: String, lastTs: String, backfillDone: Boolean,
    ) {
        val payload = buildJsonObject {
            put("action", "ack"); put("channel", channel); put("lastTs", lastTs); put("backfillDone", backfillDone)
        }.toString()
        auth.callFunction("slack-ingest", "POST", session.accessToken, payload)
    }

    /** Signals the end of the Slack ingest. Best-effort: failures are ignored. */
    suspend fun slackDone(auth: SupabaseAuthClient, session: AuthSession) {
        runCatching { auth.callFunction("slack-ingest", "POST", session.accessToken, """{"action":"done"}""") }
    }

    /** Shared register-places round: send the selected place ids (and names) to the worker
     * function, and return the server-normalized refs.
     * `function` is the worker function name (e.g. slack-ingest). Accepts the server's
     * key variants ("places", then channels/prs/issues/threads/files/spaces), so the same parser
     * handles every worker's reply. */
    suspend fun registerIngestPlaces(
        auth: SupabaseAuthClient, session: AuthSession, function: String, places: List<Pair<String, String?>>,
    ): List<SlackChannelRef> {
        val payload = buildJsonObject {
            put("action", "register-places")
            put("places", buildJsonArray {
                places.forEach { (id, name) ->
                    add(buildJsonObject {
                        put("id", id)
                        name?.let { put("name", it) }
                    })
                }
            })
        }.toString()
        val body = auth.callFunction(function, "POST", session.accessToken, payload)
        val obj = json.parseToJsonElement(body).jsonObject
        val arr = listOf("places", "channels", "prs", "issues", "threads", "files", "spaces")
            .firstNotNullOfOrNull { obj[it]?.jsonArray } ?: JsonArray(emptyList())
        return arr.mapNotNull { parseSlackChannelRef(it.jsonObject) }
    }

    /** Per-place active-topic recall through the given worker function; the rows are parsed
     * like a channel's. */
    suspend fun activeTopicsForIngest(
        auth: SupabaseAuthClient, session: AuthSession, function: String, placeId: String, sdk: ByteArray,
    ): List<ChannelActiveTopic> {
        val payload = buildJsonObject {
            put("action", "active-topics"); put("placeId", placeId)
        }.toString()
        val body = auth.callFunction(function, "POST", session.accessToken, payload)
        val arr = json.parseToJsonElement(body).jsonObject["activeTopics"]?.jsonArray
        return parseChannelActiveTopics(arr, sdk)
    }
}
