/*
 * Carries one registered device's identity, platform, optional name and Base64 public key.
 */
package ai.pellevio.threadpool.api

data class RegisteredDevice(
    val id: String,
    val fingerprint: String,
    val platform: String,
    val name: String?,
    val publicKeyBase64: String,
)
