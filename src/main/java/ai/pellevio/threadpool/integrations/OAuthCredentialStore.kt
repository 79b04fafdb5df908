/*
 * Fetches the stored, end-to-end encrypted OAuth credential for a platform and decrypts it with
 * the caller's `sdk` key. If the token expires within a minute, carries a refresh token and
 * belongs to a refreshable provider, it is refreshed through the API, re-encrypted with the same
 * key and uploaded again before being returned. Google-family platforms share one stored record
 * under "google".
 */
package ai.pellevio.threadpool.integrations

import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.api.ThreadPoolAPIIngest
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.CredentialE2EE
import android.util.Base64
import java.time.Instant

/**
 * Loads a stored OAuth credential, refreshing and re-uploading it when it is close to expiry.
 */
object OAuthCredentialStore {

    data class Loaded(
        val accessToken: String,
        val bundle: CredentialE2EE.TokenBundle,
        val scopes: List<String>,
        val metadata: Map<String, Any?>,
        val encryptionVersion: Int,
    )

    /**
     * Maps gdocs, gmail and gchat onto the one shared "google" credential; any other name passes
     * through unchanged.
     */
    fun credentialPlatform(platform: String): String = when (platform) {
        "gdocs", "gmail", "gchat" -> "google"
        else -> platform
    }

    /**
     * Returns the provider name to refresh against only for github, jira and google, aliases
     * included (for example "gchat" gives "google"). Null means `load` never refreshes that
     * credential.
     */
    fun oauthRefreshPlatform(platform: String): String? =
        when (credentialPlatform(platform)) {
            "github", "jira", "google" -> credentialPlatform(platform)
            else -> null
        }

    fun shouldRefresh(expiresAt: String?): Boolean {
        if (expiresAt.isNullOrBlank()) return false
        // A missing, blank or unparsable timestamp gives false, so the token is used as it is. An
        // expiry 30 seconds away gives 30_000 < 60_000, which is true. An expiry already in the
        // past gives a negative difference and is also true.
        return runCatching {
            val exp = Instant.parse(expiresAt).toEpochMilli()
            exp - System.currentTimeMillis() < 60_000L
        }.getOrDefault(false)
    }

    suspend fun load(
        auth: SupabaseAuthClient,
        session: AuthSession,
        platform: String,
        sdk: ByteArray,
    ): Loaded {
        val storePlatform = credentialPlatform(platform)
        val cred = ThreadPoolAPIIngest.fetchCredential(auth, session, storePlatform)
            ?: error("$platform credential missing — connect first")
        // Invalid base64 and an empty result both fail with the same reconnect message before
        // decryption is attempted.
        val ciphertext = try {
            Base64.decode(cred.accessTokenEncrypted, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            error("$platform credential could not be read — reconnect $platform")
        }
        if (ciphertext.isEmpty()) error("$platform credential could not be read — reconnect $platform")
        var bundle = CredentialE2EE.decrypt(ciphertext, sdk)
        var scopes = cred.scopes
        var metadata = cred.metadata
        // The expiry stored inside the decrypted bundle takes precedence over the server-side
        // column.
        val expiresAt = bundle.expiresAt ?: cred.tokenExpiresAt

        val refreshPlatform = oauthRefreshPlatform(platform)
        if (shouldRefresh(expiresAt) && !bundle.refreshToken.isNullOrBlank() && refreshPlatform != null) {
            val refreshed = ThreadPoolAPI.oauthRefresh(
                auth, session,
                platform = refreshPlatform,
                refreshToken = bundle.refreshToken!!,
            )
            // The provider may omit a new refresh token or expiry, and the previous values are
            // kept in that case.
            bundle = bundle.copy(
                accessToken = refreshed.accessToken,
                refreshToken = refreshed.refreshToken ?: bundle.refreshToken,
                expiresAt = refreshed.expiresAt ?: bundle.expiresAt,
            )
            val reenc = CredentialE2EE.encryptOAuth(
                accessToken = bundle.accessToken,
                refreshToken = bundle.refreshToken,
                botToken = bundle.botToken,
                expiresAt = bundle.expiresAt,
                sdk = sdk,
            )
            // Uploads under `storePlatform`, so an alias updates the shared google record. Scopes,
            // metadata and encryption version are sent back unchanged, except that null metadata
            // values are dropped.
            ThreadPoolAPI.uploadCredential(
                auth, session,
                platform = storePlatform,
                accessTokenEncrypted = reenc,
                tokenExpiresAt = bundle.expiresAt,
                scopes = scopes,
                metadata = metadata.filterValues { it != null }.mapValues { it.value!! },
                encryptionVersion = cred.encryptionVersion,
            )
        }

        // When a refresh happened, the returned token and bundle are the refreshed ones.
        return Loaded(
            accessToken = bundle.accessToken,
            bundle = bundle,
            scopes = scopes,
            metadata = metadata,
            encryptionVersion = cred.encryptionVersion,
        )
    }
}
