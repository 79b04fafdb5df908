package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.TopicE2EE
import ai.pellevio.threadpool.ingest.TopicCommitResult
import android.util.Base64
import java.security.NoSuchAlgorithmException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object ThreadPoolAPIIngest {
    private val json = Json { ignoreUnknownKeys = true }

    @Throws(NoSuchAlgorithmException::class)
    suspend fun topicCommit(
        auth: SupabaseAuthClient,
        session: AuthSession,
        threads: List<PreparedThread>,
        topics: List<PreparedTopic>,
        retrieve: Double = 0.74,
        forceAttachTopicId: String? = null,
        sdk: ByteArray,
    ): TopicCommitResult {
        val threadRows = buildJsonArray {
            threads.forEach { t ->
                add(buildJsonObject {
                    put("platform", t.platform)
                    put("platformItemId", t.platformItemId)
                    put("channel", t.channel)
                    t.permalink?.let { put("permalink", it) }
                    put("kind", t.kind)
                    put("title", t.title)
                    put("summary", t.summary)
                    put("attention", t.attention)
                    put("participants", mapListToJson(t.participants))
                    put("statements", mapListToJson(t.statements))
                    put("entityKeys", stringListJson(t.entityKeys))
                    put("lastActivity", t.lastActivity)
                    put("place", t.place)
                    put("placeLabel", t.placeLabel)
                    put("blockedBy", stringListJson(t.blockedBy))
                    put("blocking", stringListJson(t.blocking))
                    put("embedding", doubleListJson(t.embedding))
                    put("links", mapListToJson(t.links))
                })
            }
        }
        val topicRows = buildJsonArray {
            topics.forEach { t ->
                val statements = TopicE2EE.statements(t, threads)
                val encrypted = TopicE2EE.encryptTopic(t, statements, sdk)
                add(buildJsonObject {
                    put("title", t.title)
                    put("summary", t.summary)
                    put("attention", t.attention)
                    put("entityKeys", stringListJson(t.entityKeys))
                    put("participants", mapListToJson(t.participants))
                    put("places", placesToJson(t.places))
                    put("threadItemIds", stringListJson(t.threadItemIds))
                    put("blockedBy", stringListJson(t.blockedBy))
                    put("blocking", stringListJson(t.blocking))
                    put("embedding", doubleListJson(t.embedding))
                    put("forceNewTopic", t.forceNewTopic)
                    put("encryptedPayload", Base64.encodeToString(encrypted.payload, Base64.NO_WRAP))
                    put("encryptionVersion", 1)
                    put("summaryHash", encrypted.summaryHash)
                    if (!t.attachTopicId.isNullOrEmpty()) put("attachTopicId", t.attachTopicId)
                    if (!t.attachMatchReason.isNullOrEmpty()) put("attachMatchReason", t.attachMatchReason)
                    if (!t.grayNeighborId.isNullOrEmpty()) put("grayNeighborId", t.grayNeighborId)
                    t.grayNeighborCosine?.let { put("grayNeighborCosine", it) }
                })
            }
        }
        val response = auth.callFunction(
            "topic-commit", method = "POST", accessToken = session.accessToken,
            body = buildJsonObject {
                put("threads", threadRows)
                put("topics", topicRows)
                put("retrieve", retrieve)
                if (!forceAttachTopicId.isNullOrEmpty()) put("forceAttachTopicId", forceAttachTopicId)
            }.toString(),
        )
        val root = json.parseToJsonElement(response).jsonObject
        val rollups = root["rollups"]?.jsonArray
            ?.mapNotNull { parseRollupHint(it.jsonObject) }
            .orEmpty()
        // Counts fall back to the local sizes when the server omits them.
        return TopicCommitResult(
            threads = root["threads"]?.jsonPrimitive?.int ?: threads.size,
            topics = root["topics"]?.jsonPrimitive?.int ?: topics.size,
            rollups = rollups,
        )
    }

    private suspend fun googleAck(
        auth: SupabaseAuthClient,
        session: AuthSession,
        function: String,
        placeId: String,
        lastTs: String,
        backfillDone: Boolean,
    ) {
        auth.callFunction(
            function,
            method = "POST",
            accessToken = session.accessToken,
            body = buildJsonObject {
                put("action", "ack")
                put("placeId", placeId)
                put("lastTs", lastTs)
                put("backfillDone", backfillDone)
            }.toString(),
        )
    }

    // Failures of the done call are ignored.
    private suspend fun googleDone(
        auth: SupabaseAuthClient,
        session: AuthSession,
        function: String,
    ) {
        runCatching {
            auth.callFunction(function, method = "POST", accessToken = session.accessToken, body = "{\"action\":\"done\"}")
        }
    }
}
