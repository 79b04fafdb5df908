package ai.pellevio.threadpool.crypto

import ai.pellevio.threadpool.api.PreparedThread
import ai.pellevio.threadpool.api.PreparedTopic
import android.util.Base64
import java.security.MessageDigest
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject

/**
 * Topic title, summary, and statements are encrypted together as one JSON payload
 * using `ThreadPoolCrypto` with the given SDK key.
 */
object TopicE2EE {
    const val PLACEHOLDER = "[E2EE]"

    /**
     * Plaintext record for the encrypted blob. The list fields are null rather than empty when
     * there is nothing to store.
     */
    @Serializable
    data class Payload(
        val v: Int = 1,
        val title: String,
        val summary: String,
        val statements: List<Map<String, String>>? = null,
        val participants: List<Map<String, String>>? = null,
        val blockedBy: List<String>? = null,
        val blocking: List<String>? = null,
    )

    /**
     * Unknown keys are ignored so that payloads with extra fields still decode. With
     * encodeDefaults left off, properties equal to their defaults, including v = 1 and the null
     * lists, are left out of the encoded JSON.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Lowercase hex SHA-256 of the title and summary joined by a newline: 32 bytes become 64
     * characters. "%02x" formats a negative byte such as -1 as "ff".
     */
    fun summaryHash(title: String, summary: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val body = "$title\n$summary".toByteArray(Charsets.UTF_8)
        return digest.digest(body).joinToString("") { "%02x".format(it) }
    }

    /**
     * Either step can throw: the ThreadPoolCrypto decryption, or JSON parsing of the UTF-8
     * plaintext.
     */
    fun decryptPayload(combined: ByteArray, sdk: ByteArray): Payload {
        val plain = ThreadPoolCrypto.decryptPayload(combined, sdk)
        return json.decodeFromString(Payload.serializer(), String(plain, Charsets.UTF_8))
    }

    /**
     * Returns null for missing or undecodable base64, or for any Throwable from decryption or
     * parsing.
     */
    fun decryptRow(encryptedPayloadBase64: String?, sdk: ByteArray): Payload? {
        val combined = decodeBase64(encryptedPayloadBase64) ?: return null
        return try {
            decryptPayload(combined, sdk)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Strips whitespace and maps the URL-safe characters '-' and '_' to '+' and '/', then pads
     * with '=' to a multiple of four. For example, "abc" has length 3, so (4 - 3) % 4 = 1 and it
     * becomes "abc=". Null or blank input, a decode error or an empty decode result all give null.
     */
    fun decodeBase64(raw: String?): ByteArray? {
        val cleaned = raw?.replace("\\s".toRegex(), "")
            ?.replace('-', '+')
            ?.replace('_', '/') ?: return null
        if (cleaned.isEmpty()) return null
        val padded = cleaned + "=".repeat((4 - cleaned.length % 4) % 4)
        return runCatching { Base64.decode(padded, Base64.DEFAULT) }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Decrypts feed display fields when an encryption version is present. Returns plaintext
     * [title]/[summary] unchanged when not encrypted or when decryption fails.
     */
    fun decryptFeedFields(
        title: String,
        summary: String,
        encryptionVersion: Int,
        encryptedPayloadBase64: String?,
        sdk: ByteArray?,
    ): Pair<String, String> {
        // A version below 1 or a null key passes the plaintext through unchanged.
        if (encryptionVersion < 1 || sdk == null) return title to summary
        val decrypted = decryptRow(encryptedPayloadBase64, sdk) ?: return title to summary
        return decrypted.title to decrypted.summary
    }

    data class EncryptedTopicFields(
        val payload: ByteArray,
        val summaryHash: String,
    )

    fun encryptTopic(
        topic: PreparedTopic,
        statements: List<Map<String, String>>,
        sdk: ByteArray,
    ): EncryptedTopicFields {
        /**
         * Empty lists become null, so those fields are left out of the JSON.
         */
        val payload = Payload(
            title = topic.title,
            summary = topic.summary,
            statements = statements.takeIf { it.isNotEmpty() },
            participants = topic.participants.takeIf { it.isNotEmpty() },
            blockedBy = topic.blockedBy.takeIf { it.isNotEmpty() },
            blocking = topic.blocking.takeIf { it.isNotEmpty() },
        )
        val plain = json.encodeToString(Payload.serializer(), payload).toByteArray(Charsets.UTF_8)
        val combined = ThreadPoolCrypto.encryptPayload(plain, sdk)
        /**
         * The hash is taken over the plaintext title and summary, not over the ciphertext.
         */
        return EncryptedTopicFields(combined, summaryHash(topic.title, topic.summary))
    }

    fun encryptRollup(title: String, summary: String, sdk: ByteArray): EncryptedTopicFields {
        // A rollup carries only a title and a summary.
        val payload = Payload(title = title, summary = summary)
        val plain = json.encodeToString(Payload.serializer(), payload).toByteArray(Charsets.UTF_8)
        val combined = ThreadPoolCrypto.encryptPayload(plain, sdk)
        return EncryptedTopicFields(combined, summaryHash(title, summary))
    }

    fun statements(
        topic: PreparedTopic,
        threads: List<PreparedThread>,
    ): List<Map<String, String>> {
        val out = mutableListOf<Map<String, String>>()
        // Statements follow the order of topic.threadItemIds. Unmatched ids are skipped, and only
        // the first thread with a matching id is used.
        for (itemId in topic.threadItemIds) {
            val thread = threads.find { it.platformItemId == itemId }
            if (thread != null) out.addAll(thread.statements)
        }
        // The cap is applied after concatenation: three threads of 10 statements give 30, of which
        // the first 24 are kept.
        return out.take(24)
    }

    /** Decrypts ask-card-shaped JSON when the row carries an encryption version and payload. */
    fun decryptAskCard(row: JSONObject, sdk: ByteArray): JSONObject {
        // When the camelCase key is present, its value is used even if the snake_case key also
        // exists.
        val version = if (row.has("encryptionVersion")) {
            row.optInt("encryptionVersion", 0)
        } else {
            row.optInt("encryption_version", 0)
        }
        val blob = row.optString("encryptedPayload", row.optString("encrypted_payload", ""))
            .takeIf { it.isNotEmpty() }
        if (version < 1 || blob == null) return row
        val decrypted = decryptRow(blob, sdk) ?: return row
        // Round-trips through a string, so the caller's row is never mutated.
        val copy = JSONObject(row.toString())
        copy.put("title", decrypted.title)
        copy.put("summary", decrypted.summary)
        // Statements are replaced only when the payload has a non-empty list; otherwise the row's
        // existing statements stay.
        decrypted.statements?.takeIf { it.isNotEmpty() }?.let { stmts ->
            val arr = JSONArray()
            for (statement in stmts) {
                val obj = JSONObject()
                for ((key, value) in statement) {
                    obj.put(key, value)
                }
                arr.put(obj)
            }
            copy.put("statements", arr)
        }
        return copy
    }
}
