package ai.pellevio.threadpool.auth

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Client of the ThreadPool backend (Supabase): e-mail one-time-code sign-in through its Auth REST API, and
 * its Edge Functions at `/functions/v1/<name>`, called with the user's bearer token and the active space.
 * The backend's address is the system property `threadpool.backend.url`.
 */
class SupabaseAuthClient {
    /**
     * Answers carry fields AuthSession doesn't read. Unknown keys are skipped instead of failing
     * the parse.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val _session = MutableStateFlow<AuthSession?>(null)
    val session: StateFlow<AuthSession?> = _session.asStateFlow()

    /** The space that every function call is scoped to (sent as `X-Space-Id`). */
    @set:JvmName("assignSpaceId")
    var spaceId: String? = null

    /**
     * The property's JVM setter is renamed so it doesn't clash with this function's signature.
     */
    fun setSpaceId(id: String?) {
        spaceId = id
    }

    /** A client with this one's session, scoped to [spaceId]. */
    fun copy(spaceId: String?): SupabaseAuthClient = SupabaseAuthClient().also {
        it.spaceId = spaceId
        // The copy gets the current session value in a flow of its own. Later sign-ins, refreshes
        // or sign-outs in one client are not seen by the other.
        it._session.value = _session.value
    }

    fun loadSession(): AuthSession = _session.value ?: throw AuthException("Not signed in")

    suspend fun sendOtp(email: String) {
        request("auth/v1/otp", "POST", null, buildJsonObject {
            put("email", email)
            // create_user asks the server to create an account for an address it doesn't know.
            put("create_user", true)
        }.toString())
    }

    suspend fun verifyOtp(email: String, code: String): AuthSession {
        val body = request("auth/v1/verify", "POST", null, buildJsonObject {
            put("type", "email")
            put("email", email)
            put("token", code)
        }.toString())
        return remember(parseSession(body))
    }

    /** [s] while it has more than a minute left, else a refreshed session. */
    suspend fun validSession(s: AuthSession): AuthSession {
        // Example: with expiresAt 1000 the session is reused up to clock second 939 and refreshed
        // from 940 on.
        if (s.expiresAt - 60 > System.currentTimeMillis() / 1000) return remember(s)
        return tokenGrant("refresh_token", buildJsonObject { put("refresh_token", s.refreshToken) })
    }

    /** Signed out at once (no session, no space scope), then the backend is told. */
    suspend fun signOut(accessToken: String) {
        // Local state is cleared before the network call, so a failing logout still leaves this
        // client signed out.
        _session.value = null
        spaceId = null
        request("auth/v1/logout", "POST", accessToken, "{}")
    }

    internal suspend fun tokenGrant(grantType: String, body: JsonObject): AuthSession =
        remember(parseSession(request("auth/v1/token?grant_type=$grantType", "POST", null, body.toString())))

    /** Calls the Edge Function [name]; throws [AuthException] with the server's `error` text on a non-2xx answer. */
    suspend fun callFunction(
        name: String,
        method: String,
        accessToken: String,
        body: String? = null,
        query: String? = null
    ): String {
        // Example: "a=1" and "?a=1" both give "?a=1"; null, "" and "?" give no query at all.
        val q = query?.removePrefix("?")?.takeIf { it.isNotEmpty() }?.let { "?$it" } ?: ""
        return request("functions/v1/$name$q", method, accessToken, body)
    }

    private fun remember(s: AuthSession): AuthSession = s.also { _session.value = it }

    private fun parseSession(body: String): AuthSession {
        val o = json.parseToJsonElement(body).jsonObject
        fun str(obj: JsonObject?, key: String) = obj?.get(key)?.jsonPrimitive?.contentOrNull
        val user = o["user"] as? JsonObject
        // expires_at is used if present. Otherwise it is now plus expires_in, or plus 3600 seconds
        // when that is missing too.
        val expiresAt = o["expires_at"]?.jsonPrimitive?.longOrNull
            ?: (System.currentTimeMillis() / 1000 + (o["expires_in"]?.jsonPrimitive?.longOrNull ?: 3600))
        // A missing refresh token is stored as an empty string. A missing access token fails the
        // whole answer.
        return AuthSession(
            accessToken = str(o, "access_token") ?: throw AuthException("No access token in the answer"),
            refreshToken = str(o, "refresh_token") ?: "",
            expiresAt = expiresAt,
            email = str(user, "email"),
            userId = str(user, "id")
        )
    }

    private suspend fun request(path: String, method: String, bearer: String?, body: String?): String {
        // The scope as it stands at the call: a caller that sets another space while this one waits for IO must not move it.
        val space = spaceId
        return withContext(Dispatchers.IO) {
            // Read on each request, so the address may be set after the client is built.
            val base = System.getProperty("threadpool.backend.url")?.trimEnd('/')
                ?: throw AuthException("The backend address is not set (threadpool.backend.url)")
            val conn = URL("$base/$path").openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                conn.connectTimeout = 30_000
                conn.readTimeout = 60_000
                conn.setRequestProperty("Content-Type", "application/json")
                bearer?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
                space?.let { conn.setRequestProperty("X-Space-Id", it) }
                // A GET never sends a body, even when one is passed.
                if (body != null && method != "GET") {
                    conn.doOutput = true
                    conn.outputStream.use { it.write(body.toByteArray()) }
                }
                val code = conn.responseCode
                // Error answers are read from errorStream. A null stream gives empty text.
                val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
                if (code !in 200..299) throw AuthException(errorText(text) ?: "HTTP $code")
                text
            } finally {
                // Disconnects even when writing, reading or the status check throws.
                conn.disconnect()
            }
        }
    }

    /**
     * The error, error_description, msg and message keys are tried in that order, then the raw
     * body. The result is null only when the body is blank.
     */
    private fun errorText(body: String): String? = runCatching {
        val o = json.parseToJsonElement(body).jsonObject
        listOf("error", "error_description", "msg", "message").firstNotNullOfOrNull { o[it]?.jsonPrimitive?.contentOrNull }
    }.getOrNull() ?: body.takeIf { it.isNotBlank() }
}
