/*
 * Persists one AuthSession as JSON under a single key in private SharedPreferences. save
 * overwrites it, clear removes it, and load returns null when nothing is stored.
 */
package ai.pellevio.threadpool.auth

import android.content.Context
import kotlinx.serialization.json.Json

/** Keeps the signed-in session in the app's SharedPreferences. */
object SessionStore {
    private const val PREFS = "threadpool_session"
    private const val KEY = "session"
    /**
     * Lets a stored session that carries extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun load(context: Context): AuthSession? {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return null
        // Stored JSON that cannot be parsed yields null, the same as having no session, instead of
        // throwing.
        return runCatching { json.decodeFromString(AuthSession.serializer(), raw) }.getOrNull()
    }

    fun save(context: Context, session: AuthSession) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, json.encodeToString(AuthSession.serializer(), session)).apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }
}
