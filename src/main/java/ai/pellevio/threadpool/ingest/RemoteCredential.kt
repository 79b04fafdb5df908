package ai.pellevio.threadpool.ingest

/** Remotely stored credential with encrypted tokens. */
data class RemoteCredential(
    val encryptionVersion: Int,
    val accessTokenEncrypted: String,
    val refreshTokenEncrypted: String?,
    val tokenExpiresAt: String?,
    val scopes: List<String>,
    val metadata: Map<String, Any?>,
)
