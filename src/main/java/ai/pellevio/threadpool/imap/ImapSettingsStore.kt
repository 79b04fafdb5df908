/*
 * Saves the IMAP connection settings as one JSON string in private shared preferences and reads
 * them back.
 */
package ai.pellevio.threadpool.imap

import android.content.Context
import kotlinx.serialization.json.Json

object ImapSettingsStore {

    private const val PREFS = "threadpool_imap_settings"
    private const val KEY = "connection"

    /**
     * Unknown keys are skipped on decode and default values are written on encode, so stored JSON
     * with extra fields still loads.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun save(context: Context, settings: ImapConnectionSettings) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .putString(KEY, json.encodeToString(ImapConnectionSettings.serializer(), settings))
            .apply()
    }

    fun load(context: Context): ImapConnectionSettings? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY, null) ?: return null
        // Stored JSON that fails to decode returns null, the same as nothing saved.
        return runCatching { json.decodeFromString(ImapConnectionSettings.serializer(), raw) }.getOrNull()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }
}
