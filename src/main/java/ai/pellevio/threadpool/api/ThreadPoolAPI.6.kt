package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object ThreadPoolAPI {

    private val json = Json { ignoreUnknownKeys = true }

    // ─────────────────────────────────────────────────────────────────────────
    // Sibling provision wake
    // ─────────────────────────────────────────────────────────────────────────

    suspend fun siblingProvisionWake(
        auth: SupabaseAuthClient,
        session: AuthSession,
        deviceFingerprint: String,
        /** When true, adds `"ack":true` to the request. */
        ack: Boolean = false
    ): WakeStatus {
        val ackField = if (ack) ",\"ack\":true" else ""
        val body = """{"action":"sibling-provision-wake","deviceFingerprint":${JsonPrimitive(deviceFingerprint)}$ackField}"""
        val resp = auth.callFunction("topics", "POST", session.accessToken, body)
        val obj = json.parseToJsonElement(resp).jsonObject
        errorFrom(resp)
        return WakeStatus(
            requestedAt = obj["requestedAt"]?.jsonPrimitive?.contentOrNull,
            serverTime = obj["serverTime"]?.jsonPrimitive?.contentOrNull ?: ""
        )
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Index sync
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Pull one page of the calling user's topic index entries.
     *
     * Wire: POST /functions/v1/topics
     * Body: { action: "index-sync", limit, offset, since? }
     * Response: { entries: TopicIndexSyncEntry[], total, hasMore, latestUpdatedAt }
     *
     * Call repeatedly with increasing `offset` until `hasMore` is false.
     */
    suspend fun topicIndexSync(
        auth: SupabaseAuthClient,
        session: AuthSession,
        limit: Int = 100,
        offset: Int = 0,
        /** Sent as `since` when non-null and non-empty. */
        since: String? = null
    ): TopicIndexSyncPage {
        val sinceField = since?.takeIf { it.isNotEmpty() }?.let { ",\"since\":${JsonPrimitive(it)}" } ?: ""
        val body = """{"action":"index-sync","limit":$limit,"offset":$offset$sinceField}"""
        val resp = auth.callFunction("topics", "POST", session.accessToken, body)
        val obj = json.parseToJsonElement(resp).jsonObject
        errorFrom(resp)
        val entriesArr = obj["entries"]?.jsonArray ?: JsonArray(emptyList())
        val entries = entriesArr.mapNotNull { parseIndexEntry(it) }
        val total = obj["total"]?.jsonPrimitive?.int ?: entries.size
        val hasMore = obj["hasMore"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false
        val latestUpdatedAt = obj["latestUpdatedAt"]?.jsonPrimitive?.contentOrNull
        return TopicIndexSyncPage(
            entries = entries,
            total = total,
            hasMore = hasMore,
            latestUpdatedAt = latestUpdatedAt
        )
    }

    private fun parseIndexEntry(el: JsonElement): TopicIndexSyncEntry? {
        val obj = el.jsonObject
        val topicId = obj["topicId"]?.jsonPrimitive?.contentOrNull ?: return null
        val embeddingArr = obj["embedding"]?.jsonArray ?: return null
        val embedding = embeddingArr.map { it.jsonPrimitive.double }
        if (embedding.isEmpty()) return null
        return TopicIndexSyncEntry(
            topicId = topicId,
            title = obj["title"]?.jsonPrimitive?.contentOrNull ?: "",
            summary = obj["summary"]?.jsonPrimitive?.contentOrNull ?: "",
            embedding = embedding,
            summaryHash = obj["summaryHash"]?.jsonPrimitive?.contentOrNull,
            modelId = obj["modelId"]?.jsonPrimitive?.contentOrNull ?: "text-embedding-004",
            entityKeys = obj["entityKeys"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList(),
            updatedAt = obj["updatedAt"]?.jsonPrimitive?.contentOrNull ?: ""
        )
    }

    private fun parseTopicSourceLinks(el: JsonElement?): List<TopicSourceLinkRow> {
        val arr = el?.jsonArray ?: return emptyList()
        return arr.map { e ->
            val obj = e.jsonObject
            TopicSourceLinkRow(
                url = obj["url"]?.jsonPrimitive?.contentOrNull,
                placeLabel = obj["place_label"]?.jsonPrimitive?.contentOrNull
                    ?: obj["placeLabel"]?.jsonPrimitive?.contentOrNull
                    ?: obj["channel_name"]?.jsonPrimitive?.contentOrNull
                    ?: obj["channelName"]?.jsonPrimitive?.contentOrNull
                    ?: "",
                place = obj["place"]?.jsonPrimitive?.contentOrNull ?: "",
                preview = obj["preview"]?.jsonPrimitive?.contentOrNull
                    ?: obj["text"]?.jsonPrimitive?.contentOrNull
                    ?: ""
            )
        }
    }

}
