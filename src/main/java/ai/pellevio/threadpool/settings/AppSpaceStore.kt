/*
 * Persists the list of space ids and the active space id as one JSON value in private
 * SharedPreferences. save replaces both together, so callers pass the full list each time.
 */
package ai.pellevio.threadpool.settings

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The user's spaces and the active one, kept for background work that runs without the view model. */
object AppSpaceStore {
    private const val PREFS = "threadpool_spaces"
    private const val KEY = "spaces"

    @Serializable
    data class Spaces(val spaceIds: List<String>, val activeSpaceId: String?)

    fun load(context: Context): Spaces? {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return null
        /**
         * Uses the default Json, so an unknown field or malformed text fails decoding, and load
         * returns null instead of throwing.
         */
        return runCatching { Json.decodeFromString(Spaces.serializer(), raw) }.getOrNull()
    }

    fun save(context: Context, spaceIds: List<String>, activeSpaceId: String?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, Json.encodeToString(Spaces.serializer(), Spaces(spaceIds, activeSpaceId))).apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }
}
