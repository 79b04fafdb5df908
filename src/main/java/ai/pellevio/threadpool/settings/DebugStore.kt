/*
 * Keeps one sync log, and the integration kind it came from, in private SharedPreferences. Each
 * save replaces both. discardIfOrphaned compares the stored kind with the connected integration
 * ids.
 */
package ai.pellevio.threadpool.settings

import android.content.Context
import kotlinx.serialization.json.Json

/** The last traced sync's [SyncDebugLog], with the integration it belongs to. */
object DebugStore {
    private const val PREFS = "threadpool_debug"
    private const val KEY_LOG = "log"
    private const val KEY_KIND = "kind"

    fun save(context: Context, kind: String, log: SyncDebugLog) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_KIND, kind)
            .putString(KEY_LOG, Json.encodeToString(SyncDebugLog.serializer(), log))
            .apply()
    }

    fun load(context: Context): SyncDebugLog? {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LOG, null) ?: return null
        // A log that no longer decodes reads as null. The stored kind is not consulted here.
        return runCatching { Json.decodeFromString(SyncDebugLog.serializer(), raw) }.getOrNull()
    }

    fun clear(context: Context) {
        // Clears the whole preferences file, so the kind is removed along with the log.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /** Drops the stored log when its integration is no longer connected. */
    fun discardIfOrphaned(context: Context, connectedIntegrationIds: Set<String>) {
        // With no kind stored there is nothing to discard. For example, kind "slack" with
        // connected ids {"github"} clears everything.
        val kind = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_KIND, null) ?: return
        if (kind !in connectedIntegrationIds) clear(context)
    }
}
