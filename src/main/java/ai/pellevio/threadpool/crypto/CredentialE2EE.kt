package ai.pellevio.threadpool.crypto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * 授权凭证的端到端加密：凭证包序列化为 JSON 后以 Space 的 SDK 加密，
 * 设备凭 SDK 解密使用。
 */
object CredentialE2EE {

    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    data class TokenBundle(
        val accessToken: String,
        val refreshToken: String? = null,
        val botToken: String? = null,
        val expiresAt: String? = null,
    )

    /** 用 SDK 加密凭证包 → 加密载荷。 */
    fun encrypt(bundle: TokenBundle, sdk: ByteArray): ByteArray =
        ThreadPoolCrypto.encryptPayload(json.encodeToString(bundle).toByteArray(Charsets.UTF_8), sdk)

    /** 凭 SDK 解密载荷 → 凭证包。 */
    fun decrypt(combined: ByteArray, sdk: ByteArray): TokenBundle {
        val plain = ThreadPoolCrypto.decryptPayload(combined, sdk)
        return json.decodeFromString(TokenBundle.serializer(), String(plain, Charsets.UTF_8))
    }

    /** 把 OAuth 凭证加密为载荷。 */
    fun encryptOAuth(
        accessToken: String,
        refreshToken: String?,
        botToken: String? = null,
        expiresAt: String?,
        sdk: ByteArray,
    ): ByteArray = encrypt(TokenBundle(accessToken, refreshToken, botToken, expiresAt), sdk)
}
