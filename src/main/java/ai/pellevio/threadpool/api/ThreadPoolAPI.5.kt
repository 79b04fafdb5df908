package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import android.util.Base64
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Thrown when the server reports a pending migration. */
class MigrationPendingException(message: String) : IOException(message)

/**
 * Thin client for the backend functions.
 *
 * Every call passes the session's access token.
 */
object ThreadPoolAPI {

    private val json = Json { ignoreUnknownKeys = true }

    // ── Device management ───────────────────────────────────────────────────

    /**
     * Fetches all devices registered for the given user.
     */
    suspend fun fetchRegisteredDevices(
        auth: SupabaseAuthClient,
        session: AuthSession,
    ): List<RegisteredDevice> {
        val body = auth.callFunction(
            function = "devices",
            method = "GET",
            accessToken = session.accessToken,
        )
        val obj = json.parseToJsonElement(body).jsonObject
        errorFrom(body)
        val rows = obj["devices"]?.jsonArray ?: return emptyList()
        return parseRegisteredDevices(rows)
    }

    /**
     * Parses device rows; rows missing a required field are skipped.
     */
    internal fun parseRegisteredDevices(rows: JsonArray): List<RegisteredDevice> =
        rows.mapNotNull { row ->
            val obj = row.jsonObject
            val id = obj["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val fingerprint = obj["device_fingerprint"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val platform = obj["platform"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val name = obj["device_name"]?.jsonPrimitive?.contentOrNull
            val publicKey = obj["device_public_key"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            RegisteredDevice(id, fingerprint, platform, name, publicKey)
        }

    /**
     * Revokes a device on the server.
     */
    suspend fun revokeDevice(
        auth: SupabaseAuthClient,
        session: AuthSession,
        deviceId: String,
    ) {
        val body = buildJsonObject { put("deviceId", deviceId) }.toString()
        val responseBody = auth.callFunction(
            function = "revoke-device",
            method = "POST",
            accessToken = session.accessToken,
            body = body,
        )
        errorFrom(responseBody)
    }

    /**
     * Fetches all key packages pending delivery to the given device.
     * Returns an empty list if no packages are pending.
     */
    suspend fun fetchDeviceKeyPackages(
        auth: SupabaseAuthClient,
        session: AuthSession,
        deviceId: String,
    ): List<DeviceKeyPackage> {
        val body = auth.callFunction(
            function = "device-key-packages",
            method = "GET",
            accessToken = session.accessToken,
            query = "device_id=$deviceId",
        )
        val obj = json.parseToJsonElement(body).jsonObject
        val packages = obj["packages"]?.jsonArray ?: return emptyList()
        return packages.mapNotNull { pkg ->
            val pkgObj = pkg.jsonObject
            val id = pkgObj["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val wrapped = pkgObj["wrapped_payload"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val src = pkgObj["source_device_id"]?.jsonPrimitive?.contentOrNull
            DeviceKeyPackage(id = id, wrappedPayloadBase64 = wrapped, sourceDeviceId = src)
        }
    }

    /**
     * Uploads a wrapped key package for a target device.
     */
    suspend fun uploadDeviceKeyPackage(
        auth: SupabaseAuthClient,
        session: AuthSession,
        targetDeviceId: String,
        sourceDeviceId: String,
        wrappedPayloadBase64: String,
    ) {
        val body = buildJsonObject {
            put("target_device_id", targetDeviceId)
            put("source_device_id", sourceDeviceId)
            put("wrapped_payload", wrappedPayloadBase64)
        }.toString()
        val responseBody = auth.callFunction(
            function = "device-key-packages",
            method = "POST",
            accessToken = session.accessToken,
            body = body,
        )
        errorFrom(responseBody)
    }

    // ── User key backup ─────────────────────────────────────────────────────

    /**
     * Fetches the cloud-backed private key backup for the given user.
     * Returns null when no complete backup is present.
     */
    suspend fun fetchUserKeyBackup(
        auth: SupabaseAuthClient,
        session: AuthSession,
    ): Triple<ByteArray, ByteArray, Int>? {
        val body = auth.callFunction(
            function = "user-key-backup",
            method = "GET",
            accessToken = session.accessToken,
        )
        val obj = json.parseToJsonElement(body).jsonObject
        val backup = obj["backup"]?.jsonObject ?: return null
        val wrappedB64 = backup["wrapped_key"]?.jsonPrimitive?.contentOrNull ?: return null
        val saltB64 = backup["salt"]?.jsonPrimitive?.contentOrNull ?: return null
        val wrappedKey = Base64.decode(wrappedB64, Base64.DEFAULT)
        val salt = Base64.decode(saltB64, Base64.DEFAULT)
        val keyVersion = backup["key_version"]?.jsonPrimitive?.int ?: 1
        return Triple(wrappedKey, salt, keyVersion)
    }

    /**
     * Uploads the encrypted private key backup.
     */
    suspend fun uploadUserKeyBackup(
        auth: SupabaseAuthClient,
        session: AuthSession,
        wrappedBase64: String,
        saltBase64: String,
        keyVersion: Int = 1,
    ) {
        val body = """{"wrapped_key":"$wrappedBase64","salt":"$saltBase64","key_version":$keyVersion}"""
        val responseBody = auth.callFunction(
            function = "user-key-backup",
            method = "POST",
            accessToken = session.accessToken,
            body = body,
        )
        errorFrom(responseBody)
    }

    // ── Multi-device index sync wake ─────────────────────────────────────────

    /**
     * Sends an index sync wake request for this device.
     * [ack] marks the pending wake as handled by this device.
     */
    suspend fun indexSyncWake(
        auth: SupabaseAuthClient,
        session: AuthSession,
        deviceFingerprint: String,
        ack: Boolean = false,
    ): WakeStatus {
        val body = buildJsonObject {
            put("action", "index-sync-wake")
            put("deviceFingerprint", deviceFingerprint)
            if (ack) put("ack", true)
        }.toString()
        val responseBody = auth.callFunction(
            function = "topics",
            method = "POST",
            accessToken = session.accessToken,
            body = body,
        )
        val obj = json.parseToJsonElement(responseBody).jsonObject
        errorFrom(responseBody)
        return WakeStatus(
            requestedAt = obj["requestedAt"]?.jsonPrimitive?.contentOrNull,
            serverTime = obj["serverTime"]?.jsonPrimitive?.contentOrNull ?: "",
        )
    }

}
