package ai.pellevio.threadpool.auth

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Turns a Google ID token from the device's Google sign-in into a Supabase session (id-token grant). */
object FirebaseAuthBridge {
    suspend fun signInWithGoogleIdToken(auth: SupabaseAuthClient, idToken: String): AuthSession =
        auth.tokenGrant("id_token", buildJsonObject {
            put("provider", "google")
            put("id_token", idToken)
        })
}
