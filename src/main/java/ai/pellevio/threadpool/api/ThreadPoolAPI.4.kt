package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONArray
import org.json.JSONObject

object ThreadPoolAPI {
    private val json = Json { ignoreUnknownKeys = true }

    // Heartbeat ping for a lease, POSTed to `topic-history`.
    // Best-effort — exceptions are swallowed.
    suspend fun topicHistoryHeartbeat(
        auth: SupabaseAuthClient,
        session: AuthSession,
        leaseId: String
    ) {
        runCatching {
            val payload =
                """{"action":"heartbeat","leaseId":"$leaseId"}"""
            auth.callFunction(
                "topic-history",
                method = "POST",
                bearerToken = session.accessToken,
                body = payload
            )
        }
    }

    // Topic merge / split edge functions.
    // The client just hands over which topics are involved.

    suspend fun topicMerge(
        auth: SupabaseAuthClient,
        session: AuthSession,
        keepId: String,
        dropId: String,
    ): TopicMergeResult {
        val payload = """{"action":"merge","keepId":"$keepId","dropId":"$dropId"}"""
        val body = auth.callFunction(
            "topics",
            method = "POST",
            bearerToken = session.accessToken,
            body = payload,
        )
        val obj = json.parseToJsonElement(body).jsonObject
        val ok = obj["keepId"]?.jsonPrimitive?.contentOrNull
        if (ok != null) {
            return TopicMergeResult(
                keepId = ok,
                memberSummaries =
                    obj["memberSummaries"]?.jsonArray
                        ?.mapNotNull { it.jsonPrimitive.contentOrNull }
                        ?: emptyList(),
                priorTitle = obj["priorTitle"]?.jsonPrimitive?.contentOrNull ?: "",
                priorSummary = obj["priorSummary"]?.jsonPrimitive?.contentOrNull ?: "",
            )
        }
        val err = obj["error"]?.jsonPrimitive?.contentOrNull ?: "merge failed"
        throw AuthException(err)
    }

    suspend fun topicSplit(
        auth: SupabaseAuthClient,
        session: AuthSession,
        sourceId: String,
        threadIds: List<String>,
    ): TopicSplitResult {
        val payload =
            JSONObject()
                .put("action", "split")
                .put("sourceId", sourceId)
                .put("threadIds", JSONArray(threadIds))
                .toString()
        val body = auth.callFunction(
            "topics",
            method = "POST",
            bearerToken = session.accessToken,
            body = payload,
        )
        val obj = json.parseToJsonElement(body).jsonObject
        val newId = obj["newId"]?.jsonPrimitive?.contentOrNull
        if (newId != null) {
            return TopicSplitResult(
                sourceId = obj["sourceId"]?.jsonPrimitive?.contentOrNull ?: sourceId,
                newId = newId,
                priorTitle = obj["priorTitle"]?.jsonPrimitive?.contentOrNull ?: "",
                priorSummary = obj["priorSummary"]?.jsonPrimitive?.contentOrNull ?: "",
            )
        }
        val err = obj["error"]?.jsonPrimitive?.contentOrNull ?: "split failed"
        throw AuthException(err)
    }

    suspend fun registerDevice(
        auth: SupabaseAuthClient,
        session: AuthSession,
        fingerprint: String,
        platform: String,
        deviceName: String?,
        publicKeyBase64: String,
    ): String {
        val nameField = if (deviceName.isNullOrEmpty()) "" else ",\"device_name\":${JSONObject.quote(deviceName)}"
        val payload =
            "{\"device_fingerprint\":\"$fingerprint\",\"platform\":\"$platform\",\"device_public_key\":\"$publicKeyBase64\"$nameField}"
        val body =
            auth.callFunction(
                "register-device",
                "POST",
                bearerToken = session.accessToken,
                body = payload
            )
        val obj = json.parseToJsonElement(body).jsonObject
        return obj["deviceId"]?.jsonPrimitive?.contentOrNull
            ?: throw AuthException("Invalid register-device response")
    }

    suspend fun registerPushToken(
        auth: SupabaseAuthClient,
        session: AuthSession,
        deviceFingerprint: String,
        token: String,
        provider: String
    ) {
        val payload =
            "{\"device_fingerprint\":\"$deviceFingerprint\",\"token\":\"$token\",\"provider\":\"$provider\"}"
        val body =
            auth.callFunction(
                "push-tokens",
                "POST",
                bearerToken = session.accessToken,
                body = payload
            )
        errorFrom(body)
    }

    suspend fun listDevices(
        auth: SupabaseAuthClient,
        session: AuthSession
    ): List<RegisteredDevice> {
        val body =
            auth.callFunction("list-devices", "GET", bearerToken = session.accessToken)
        val arr =
            json.parseToJsonElement(body).jsonObject["devices"]?.jsonArray ?: return emptyList()
        return parseRegisteredDevices(arr)
    }

}
