/*
 * Wraps one sync block. With debug mode off, it only passes onProgress through. With it on, every
 * progress message is also timestamped and collected, and the log is saved through DebugStore
 * whether the block returns or throws.
 */
package ai.pellevio.threadpool.settings

import android.content.Context
import java.time.Instant

/**
 * Runs one sync, handing its progress messages on; in debug mode it also records them as a [SyncDebugLog]
 * for Settings → Debug.
 */
object IngestDebug {
    suspend fun trace(
        app: Context,
        kind: String,
        resync: Boolean,
        onProgress: (String) -> Unit,
        block: suspend ((String) -> Unit) -> String,
    ): String {
        // Debug mode is read from settings on each call.
        if (!AppSettings.load(app).debugMode) return block(onProgress)
        val startedAt = Instant.now().toString()
        val pages = mutableListOf(DebugPage(startedAt, if (resync) "$kind resync" else "$kind sync"))
        var result: String? = null
        try {
            result = block { message ->
                pages += DebugPage(Instant.now().toString(), message)
                onProgress(message)
            }
            return result
        } catch (e: Exception) {
            pages += DebugPage(Instant.now().toString(), "failed: ${e.message}")
            throw e
        } finally {
            // result is still null when the block threw, so only a successful run adds its return
            // value as the last page. For example, the header, two messages and the result give
            // four pages.
            result?.let { pages += DebugPage(Instant.now().toString(), it) }
            DebugStore.save(app, kind, SyncDebugLog(startedAt, Instant.now().toString(), pages = pages))
        }
    }
}
