package ai.pellevio.threadpool.crypto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * End-to-end encryption of integration credentials: the token bundle is serialized as JSON and encrypted
 * with the space's SDK; a device decrypts it with the SDK to use it.
 */
object CredentialE2EE {

    /**
     * Extra fields in a payload are ignored on decode; a payload without accessToken still fails.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Null fields have null defaults, so Json leaves them out when encoding and a payload without
     * them still decodes.
     */
    @Serializable
    data class TokenBundle(
        val accessToken: String,
        val refreshToken: String? = null,
        val botToken: String? = null,
        val expiresAt: String? = null,
    )

    /** Encrypts a token bundle with the SDK → encrypted payload. */
    fun encrypt(bundle: TokenBundle, sdk: ByteArray): ByteArray =
        ThreadPoolCrypto.encryptPayload(json.encodeToString(bundle).toByteArray(Charsets.UTF_8), sdk)

    /** Decrypts a payload with the SDK → token bundle. */
    fun decrypt(combined: ByteArray, sdk: ByteArray): TokenBundle {
        val plain = ThreadPoolCrypto.decryptPayload(combined, sdk)
        /**
         * Decoded as UTF-8 to match encrypt; malformed JSON throws here.
         */
        return json.decodeFromString(TokenBundle.serializer(), String(plain, Charsets.UTF_8))
    }

    /** Encrypts OAuth tokens as a payload. */
    fun encryptOAuth(
        accessToken: String,
        refreshToken: String?,
        botToken: String? = null,
        expiresAt: String?,
        sdk: ByteArray,
    ): ByteArray = encrypt(TokenBundle(accessToken, refreshToken, botToken, expiresAt), sdk)
}
