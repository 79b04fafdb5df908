// Stand-in for Google's ID tokens as the ThreadPool backend checks them on the id-token grant: tokens are
// JWTs signed (HS256) with this stand-in's own key, so only tokens minted here for an e-mail pass.
package stubs.backend

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

object GoogleIdTokens {
    private const val ISSUER = "https://accounts.google.com"
    private val key = token().toByteArray()
    private val enc = Base64.getUrlEncoder().withoutPadding()

    fun mint(email: String, ttlSeconds: Long = 3600): String {
        val header = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val claims = obj("iss" to ISSUER, "email" to email, "email_verified" to true, "exp" to nowSeconds() + ttlSeconds)
        val payload = enc.encodeToString(claims.toString().toByteArray())
        return "$header.$payload.${sign("$header.$payload")}"
    }

    /** The verified e-mail of a token minted here and not expired, else null. */
    fun verify(idToken: String?): String? {
        val parts = idToken?.split('.')?.takeIf { it.size == 3 } ?: return null
        val expected = sign("${parts[0]}.${parts[1]}")
        if (!MessageDigest.isEqual(expected.toByteArray(), parts[2].toByteArray())) return null
        val claims = runCatching {
            Json.parseToJsonElement(Base64.getUrlDecoder().decode(parts[1]).decodeToString()).jsonObject
        }.getOrNull() ?: return null
        if (claims["iss"]?.jsonPrimitive?.contentOrNull != ISSUER) return null
        if ((claims["exp"]?.jsonPrimitive?.long ?: 0) <= nowSeconds()) return null
        if (claims["email_verified"]?.jsonPrimitive?.boolean != true) return null
        return claims["email"]?.jsonPrimitive?.contentOrNull
    }

    private fun sign(data: String): String =
        enc.encodeToString(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data.toByteArray()))
}
