// Stand-in for the ThreadPool backend's Supabase Auth REST API: e-mail one-time codes (`otp`, `verify`),
// the `refresh_token` and Google `id_token` grants, `logout`; users, their spaces and opaque session tokens.
package stubs.backend

import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Keeps users, sessions and one-time codes in memory and answers the auth calls from them; unlike
 * Supabase Auth, which e-mails the one-time code, the otp call only prints it, and verify accepts
 * only the type email, where Supabase also takes other types such as signup or magiclink.
 */
class User(val id: String, val email: String) {
    var activeSpaceId: String? = null
    var paid = false
}

class Space(val id: String, var name: String, val ownerId: String)

class Session(val user: User, val accessToken: String, val refreshToken: String, val expiresAt: Long)

object Accounts {
    const val TOKEN_TTL = 3600L
    private const val CODE_TTL = 600L

    private val users = mutableMapOf<String, User>()
    val spaces = linkedMapOf<String, Space>()
    private val codes = mutableMapOf<String, Pair<String, Long>>()
    private val byAccess = mutableMapOf<String, Session>()
    private val byRefresh = mutableMapOf<String, Session>()

    fun user(email: String): User = email.trim().lowercase().let { e ->
        users.getOrPut(e) { User(UUID.randomUUID().toString(), e) }
    }

    fun spacesOf(u: User): List<Space> = spaces.values.filter { it.ownerId == u.id }

    fun createSpace(u: User, name: String): Space =
        Space(UUID.randomUUID().toString(), name, u.id).also { spaces[it.id] = it }

    fun pendingCode(email: String): String? = codes[email.trim().lowercase()]?.first

    /** The user of a live access token, or null. */
    fun userFor(accessToken: String?): User? =
        byAccess[accessToken]?.takeIf { it.expiresAt > nowSeconds() }?.user

    /** Answers `/auth/v1/<op>`: status and body (null for no content). */
    fun handle(op: String, query: Map<String, String>, bearer: String?, body: JsonObject): Pair<Int, JsonObject?> {
        fun str(key: String) = (body[key] as? JsonPrimitive)?.contentOrNull
        return when (op) {
            "otp" -> {
                val email = str("email")?.takeIf { it.contains('@') } ?: throw StubError(400, "valid email required")
                val code = sixDigits()
                codes[user(email).email] = code to nowSeconds() + CODE_TTL
                println("[backend stand-in] one-time code for $email: $code")
                200 to obj()
            }
            "verify" -> {
                val email = str("email")?.trim()?.lowercase() ?: throw StubError(400, "email required")
                val pending = codes[email]
                if (str("type") != "email" || pending == null || pending.second < nowSeconds() || pending.first != str("token")) {
                    throw StubError(403, "Token has expired or is invalid")
                }
                codes.remove(email)
                200 to issue(user(email))
            }
            "token" -> when (query["grant_type"]) {
                "refresh_token" -> {
                    val old = byRefresh.remove(str("refresh_token")) ?: throw StubError(400, "Invalid Refresh Token")
                    200 to issue(old.user)
                }
                "id_token" -> {
                    if (str("provider") != "google") throw StubError(400, "unsupported provider")
                    val email = GoogleIdTokens.verify(str("id_token")) ?: throw StubError(400, "Bad ID token")
                    200 to issue(user(email))
                }
                else -> throw StubError(400, "unsupported grant_type")
            }
            "logout" -> {
                val s = byAccess.remove(bearer) ?: throw StubError(401, "invalid JWT")
                byRefresh.remove(s.refreshToken)
                204 to null
            }
            else -> throw StubError(404, "not found")
        }
    }

    private fun issue(u: User): JsonObject {
        val s = Session(u, token("at_"), token("rt_"), nowSeconds() + TOKEN_TTL)
        byAccess[s.accessToken] = s
        byRefresh[s.refreshToken] = s
        return obj(
            "access_token" to s.accessToken, "token_type" to "bearer", "expires_in" to TOKEN_TTL,
            "expires_at" to s.expiresAt, "refresh_token" to s.refreshToken,
            "user" to obj("id" to u.id, "email" to u.email),
        )
    }
}
