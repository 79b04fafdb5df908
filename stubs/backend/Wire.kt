// Stand-in for the ThreadPool backend (Supabase Edge Functions): what every function handler shares —
// the call it is handed (user, space in scope, method, query, body), its error and JSON building.
package stubs.backend

import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/** A refused request: answered with [status] and `{"error": message}`. */
class StubError(val status: Int, message: String) : Exception(message)

/** One Edge Function answer from the function's handler. */
typealias Handler = (Call) -> JsonObject

/** One Edge Function call: the signed-in user, the space it is scoped to (X-Space-Id, else the active one). */
class Call(
    val user: User,
    private val scope: Space?,
    val method: String,
    val query: Map<String, String>,
    val body: JsonObject,
) {
    val space: Space get() = scope ?: throw StubError(400, "no active space")
    val action: String? get() = str("action")

    /** The first of [keys] given in the body or the query (the client spells some fields two ways). */
    fun str(vararg keys: String): String? = keys.firstNotNullOfOrNull {
        (body[it] as? JsonPrimitive)?.contentOrNull ?: query[it]
    }

    fun need(vararg keys: String): String = str(*keys)?.takeIf { it.isNotBlank() }
        ?: throw StubError(400, "${keys[0]} required")

    fun allow(vararg methods: String) {
        if (method !in methods) throw StubError(405, "method not allowed")
    }
}

fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(v.map(::json))
    else -> throw IllegalArgumentException("not JSON: $v")
}

/** A JSON object of the non-null pairs (the app reads an absent field as none, but not every field as null). */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.filter { it.second != null }.associate { it.first to json(it.second) })

private val random = SecureRandom()

/** A fresh unguessable id/token: [prefix] and 24 random bytes, URL-safe. */
fun token(prefix: String = ""): String =
    prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))

fun sixDigits(): String = "%06d".format(random.nextInt(1_000_000))

fun nowSeconds(): Long = System.currentTimeMillis() / 1000

private val isoFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
private var lastStamp = 0L

/** A UTC timestamp of fixed width (so it sorts as text), strictly later than the one before. */
fun stamp(): String {
    lastStamp = maxOf(System.currentTimeMillis(), lastStamp + 1)
    return isoFormat.format(Instant.ofEpochMilli(lastStamp))
}

// Reading what the app sent.
fun JsonObject.s(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
fun JsonObject.num(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull
fun JsonObject.objs(key: String): List<JsonObject> = (this[key] as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()
fun JsonObject.strs(key: String): List<String> =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
fun JsonObject.doubles(key: String): List<Double> =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }.orEmpty()
