package ai.pellevio.threadpool.auth

import kotlinx.serialization.Serializable

/** A Supabase user session; [expiresAt] is in epoch seconds. */
@Serializable
data class AuthSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val email: String? = null,
    val userId: String? = null
)
