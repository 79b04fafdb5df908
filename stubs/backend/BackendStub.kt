// Stand-in for the ThreadPool backend (Supabase: Auth REST API at /auth/v1, Edge Functions at
// /functions/v1/<name>), for tests and local runs: one HTTP server on 127.0.0.1 with in-memory state.
// Each area's functions live in their own file (a map name -> handler) and are joined in [functions].
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

object BackendStub {
    private var baseUrl: String? = null
    private val functions: Map<String, Handler> =
        SpaceFunctions.all + DeviceFunctions.all + AccountFunctions.all + TopicCommitFunctions.all +
            TopicFunctions.all + AskFunctions.all + PeopleFunctions.all + HistoryFunctions.all +
            IngestFunctions.all + IntegrationFunctions.all + MeetingFunctions.all

    /** Starts the server once per JVM; its base URL, for `threadpool.backend.url`. */
    @Synchronized
    fun start(): String = baseUrl ?: serveOnLoopback("backend", "/") { serve(it) }.also { baseUrl = it }

    /** The one-time code last sent to [email] and not yet used. */
    @Synchronized
    fun lastCode(email: String): String? = Accounts.pendingCode(email)

    /** A Google ID token for [email], as the Google sign-in stand-in hands it to the app. */
    fun mintGoogleIdToken(email: String): String = GoogleIdTokens.mint(email)

    /** Test-only: marks [email]'s plan paid (billing answers unpaid otherwise). */
    @Synchronized
    fun setPaid(email: String, paid: Boolean) {
        Accounts.user(email).paid = paid
    }

    private val failing = mutableSetOf<Pair<String, String?>>()

    /** Test-only: the next call of [function] with [action] (null: none) fails with 503, as an unavailable server does. */
    @Synchronized
    fun failNext(function: String, action: String?) {
        failing += function to action
    }

    private fun serve(ex: HttpExchange) {
        val (status, answer) = try {
            val text = ex.requestBody.readBytes().decodeToString()
            val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val path = ex.requestURI.path
            synchronized(this) {
                when {
                    path.startsWith("/auth/v1/") -> Accounts.handle(path.removePrefix("/auth/v1/"), query, bearer, body)
                    path.startsWith("/functions/v1/") -> {
                        val user = Accounts.userFor(bearer) ?: throw StubError(401, "Invalid or expired JWT")
                        val space = ex.requestHeaders.getFirst("X-Space-Id")?.let { id ->
                            Accounts.spaces[id]?.takeIf { it.ownerId == user.id } ?: throw StubError(403, "not a member of this space")
                        } ?: user.activeSpaceId?.let { Accounts.spaces[it] }
                        val handler = functions[path.removePrefix("/functions/v1/")] ?: throw StubError(404, "function not found")
                        val call = Call(user, space, ex.requestMethod, query, body)
                        if (failing.remove(path.removePrefix("/functions/v1/") to call.action)) throw StubError(503, "service unavailable")
                        200 to handler(call)
                    }
                    else -> throw StubError(404, "not found")
                }
            }
        } catch (e: StubError) {
            e.status to obj("error" to e.message)
        } catch (e: Exception) {
            400 to obj("error" to (e.message ?: e.toString()))
        }
        val bytes = answer?.toString()?.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        bytes?.let { b -> ex.responseBody.use { it.write(b) } }
        ex.close()
    }
}
