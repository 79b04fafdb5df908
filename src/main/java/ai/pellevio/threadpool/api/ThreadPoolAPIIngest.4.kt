package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.ingest.SlackChannelRef
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * IMAP ingest calls and the discovery call. Each posts an `action` payload to an
 * edge function and reads back its JSON reply.
 */
object ThreadPoolAPIIngest {
    private val json = Json { ignoreUnknownKeys = true }

    // ---- Mail (imap-ingest edge function) ----------------

    // Claims the run. An "already running" error maps to ("already_running", "").
    suspend fun imapClaim(
        auth: SupabaseAuthClient,
        session: AuthSession,
    ): Pair<String, String> {
        return try {
            val body = auth.callFunction(
                "imap-ingest", "POST", session.accessToken,
                """{"action":"claim"}""",
            )
            val o = json.parseToJsonElement(body).jsonObject
            val status = o["status"]?.jsonPrimitive?.contentOrNull ?: "ok"
            val selfEmail = o["selfEmail"]?.jsonPrimitive?.contentOrNull
            Pair(status, selfEmail ?: "")
        } catch (e: AuthException) {
            if (e.message?.contains("already running") == true) Pair("already_running", "")
            else throw e
        }
    }

    // Upserts mailboxes as places and returns the resulting thread cards.
    suspend fun imapUpsertPlaces(
        auth: SupabaseAuthClient,
        session: AuthSession,
        places: List<Pair<String, String?>>,
    ): List<SlackChannelRef> {
        val arr = buildJsonArray {
            for ((k, v) in places) {
                add(buildJsonObject {
                    put("id", k)
                    if (v != null) put("name", v)
                })
            }
        }
        val body = buildJsonObject {
            put("action", "upsert_places")
            put("places", arr)
        }.toString()
        val resp = auth.callFunction("imap-ingest", "POST", session.accessToken, body)
        val obj = json.parseToJsonElement(resp).jsonObject
        val rows = obj["threads"]?.jsonArray ?: JsonArray(emptyList())
        return rows.mapNotNull { parseSlackChannelRef(it.jsonObject) }
    }

    // Pulls the active topics for one mailbox place.
    suspend fun imapPullMeta(
        auth: SupabaseAuthClient,
        session: AuthSession,
        placeId: String,
        sdk: ByteArray,
    ): List<ChannelActiveTopic> {
        val body = buildJsonObject {
            put("action", "pull_meta")
            put("placeId", placeId)
        }.toString()
        val resp = auth.callFunction("imap-ingest", "POST", session.accessToken, body)
        val obj = json.parseToJsonElement(resp).jsonObject
        return parseChannelActiveTopics(obj["activeTopics"]?.jsonArray, sdk)
    }

    // Acks a mailbox with its last timestamp and backfill flag.
    suspend fun imapAck(
        auth: SupabaseAuthClient,
        session: AuthSession,
        placeId: String,
        lastTs: String,
        backfillDone: Boolean,
    ) {
        val body = buildJsonObject {
            put("action", "ack")
            put("placeId", placeId)
            put("lastTs", lastTs)
            put("backfillDone", backfillDone)
        }.toString()
        auth.callFunction("imap-ingest", "POST", session.accessToken, body)
    }

    // Reports the Mail pull as done; failures are ignored.
    suspend fun imapDone(
        auth: SupabaseAuthClient,
        session: AuthSession,
    ) {
        runCatching {
            auth.callFunction(
                "imap-ingest", "POST", session.accessToken,
                """{"action":"done"}""",
            )
        }
    }

    // ---- Discovery (action=discover)

    private suspend fun googleDiscover(
        auth: SupabaseAuthClient,
        session: AuthSession,
        function: String,
    ): GoogleDiscoverResult {
        return try {
            val body =
                """{"action":"discover"}"""
            val resp = auth.callFunction(
                function, "POST", session.accessToken, body,
            )
            val obj = json.parseToJsonElement(resp).jsonObject
            // The card array may come under `threads`, `files` or `issues`.
            val rows =
                (
                    obj["threads"]?.jsonArray
                        ?: obj["files"]?.jsonArray
                        ?: obj["issues"]?.jsonArray
                        ?: JsonArray(emptyList())
                )
            val cards = rows.mapNotNull { parseSlackChannelRef(it.jsonObject) }
            // Falls back to `selfLogin` when `selfEmail` is missing.
            GoogleDiscoverResult(
                obj["status"]?.jsonPrimitive?.contentOrNull ?: "ok",
                cards,
                obj["selfEmail"]?.jsonPrimitive?.contentOrNull
                    ?: obj["selfLogin"]?.jsonPrimitive?.contentOrNull
                    ?: "",
                obj["selfName"]?.jsonPrimitive?.contentOrNull ?: "",
            )
        } catch (e: AuthException) {
            if (e.message?.contains("already running") == true)
                GoogleDiscoverResult("already_running", emptyList(), "", "")
            else throw e
        }
    }

}
