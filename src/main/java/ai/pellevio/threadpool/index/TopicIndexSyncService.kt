/*
 * Pulls topic-index rows for each space into a local database and remembers, per space, how far it
 * has read. runCycle gates a run on a server wake request or on the periodic check, then calls
 * pullSpace for each space that has a key. pullSpace pages through results by offset from the
 * saved cursor, upserts every entry and advances the cursor to the largest updatedAt seen.
 * Afterwards runCycle acknowledges the wake and writes cursors and timestamps to a JSON file,
 * which the constructor reads back. runPeriodicLoop repeats this every interval.
 */
package ai.pellevio.threadpool.index

import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.SpaceKeyStore
import ai.pellevio.threadpool.crypto.ThreadPoolCrypto
import ai.pellevio.threadpool.settings.DeviceCapabilities
import android.content.Context
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Background pull of pooled topic-index rows into the local index.
 */
class TopicIndexSyncService(private val context: Context) {

    private val db: TopicIndexDatabase by lazy { TopicIndexDatabase(context) }

    @Volatile
    private var inProgress = false

    /**
     * Maps space id to the highest updatedAt string pulled so far. A missing or unreadable state
     * file leaves the map empty, so the first pull for a space is sent with since = null.
     */
    private var cursors: MutableMap<String, String> = loadState()?.cursors?.toMutableMap()
        ?: mutableMapOf()
    private var lastRunMs: Long? = loadState()?.lastRunMs
    private var lastWakeAckMs: Long? = loadState()?.lastWakeAckMs

    fun indexEntryCount(spaceIds: List<String>): Int = spaceIds.sumOf { db.count(it) }

    suspend fun runCycle(
        auth: SupabaseAuthClient,
        session: AuthSession,
        spaceIds: List<String>,
        force: Boolean = false,
    ): Boolean {
        // Skips the call when a cycle is already running and returns false without touching state.
        if (inProgress) return false
        if (!force && !DeviceCapabilities.load(context).backgroundIngestEnabled) return false
        inProgress = true
        try {
            val deviceFp = ThreadPoolCrypto.DeviceIdentity.loadOrCreate(context).fingerprint
            val wake = ThreadPoolAPI.indexSyncWake(auth, session, deviceFp)
            val wakePending = TopicIndexSync.shouldRunForWake(wake.requestedAt, lastWakeAckMs)
            val periodicDue = TopicIndexSync.shouldRunPeriodic(lastRunMs)
            // With force the wake and periodic checks are ignored, but force does not bypass the
            // inProgress guard.
            if (!force && !wakePending && !periodicDue) return false

            var pulled = false
            // Spaces for which SpaceKeyStore.sdk returns null are left out of the pull.
            for (spaceId in spaceIds.filter { SpaceKeyStore.sdk(context, it) != null }) {
                val did = pullSpace(auth, session, spaceId)
                if (did) pulled = true
            }
            // The run time is recorded even when no space returned rows.
            lastRunMs = System.currentTimeMillis()
            // Acknowledge the wake request once the pull has run, also when it brought no new rows
            ThreadPoolAPI.indexSyncWake(auth, session, deviceFp, true)
            lastWakeAckMs = System.currentTimeMillis()
            saveState()
            // A forced run reports true even if nothing was upserted.
            return pulled || force
        } finally {
            // Clearing the flag in finally lets later cycles run after an exception thrown above.
            inProgress = false
        }
    }

    suspend fun runPeriodicLoop(
        auth: SupabaseAuthClient,
        sessionProvider: suspend () -> AuthSession?,
        spaceIdsProvider: suspend () -> List<String>,
        waitingForSibling: suspend () -> Boolean,
        vendorSync: suspend (session: AuthSession, spaceId: String) -> Unit = { _, _ -> },
    ) {
        while (true) {
            val waiting = waitingForSibling()
            if (!waiting && DeviceCapabilities.load(context).backgroundIngestEnabled) {
                val session = sessionProvider()
                val spaces = spaceIdsProvider()
                if (session != null && spaces.isNotEmpty()) {
                    try {
                        runCycle(auth, session, spaces)
                        // The spaces list is known to be non-empty here, so first() cannot throw.
                        val spaceId = auth.spaceId ?: spaces.first()
                        vendorSync(session, spaceId)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A cycle that fails (e.g. no network) is tried again on the next tick.
                    }
                }
            }
            // The wait happens on every pass, including passes skipped for a sibling, a disabled
            // setting or a missing session.
            delay(TopicIndexSync.INTERVAL_MS)
        }
    }

    /** @return true if any rows were upserted */
    private suspend fun pullSpace(
        auth: SupabaseAuthClient,
        session: AuthSession,
        spaceId: String,
    ): Boolean {
        // since stays fixed for every page, and offset pages within the rows that match it.
        val since = cursors[spaceId]
        var offset = 0
        var pulledAny = false
        var maxUpdatedAt: String? = since
        val spaceAuth = auth.copy(spaceId = spaceId)

        while (true) {
            // Any failed page ends paging quietly. Rows already upserted stay, and the cursor
            // still moves to the largest updatedAt they carried.
            val response = runCatching {
                ThreadPoolAPI.topicIndexSync(
                    spaceAuth,
                    session,
                    offset = offset,
                    since = since,
                )
            }.getOrNull() ?: break

            for (entry in response.entries) {
                TopicIndexWriter.upsertFromSync(
                    db,
                    TopicIndexEntry(
                        topicId = entry.topicId,
                        title = entry.title,
                        summary = entry.summary,
                        embedding = entry.embedding.toDoubleArray(),
                        summaryHash = entry.summaryHash,
                        modelId = entry.modelId,
                        entityKeys = entry.entityKeys,
                    ),
                    spaceId = spaceId,
                )
                pulledAny = true
                if (entry.updatedAt.isNotEmpty()) {
                    maxUpdatedAt = maxCursor(maxUpdatedAt, entry.updatedAt)
                }
            }

            // The server's reported latest timestamp can move the cursor past the entries seen on
            // this page.
            response.latestUpdatedAt?.takeIf { it.isNotEmpty() }?.let { batchMax ->
                maxUpdatedAt = maxCursor(maxUpdatedAt, batchMax)
            }

            offset += response.entries.size
            // The empty-page check also ends the loop if the server keeps reporting hasMore with
            // no entries.
            if (response.entries.isEmpty() || !response.hasMore) break
        }

        // The new cursor reaches disk only when runCycle later calls saveState.
        maxUpdatedAt?.let { cursors[spaceId] = it }
        return pulledAny
    }

    /**
     * Comparison is by character. For example, "0012" beats "0005", but "12" loses to "5", so
     * ordering follows time only for fixed-width timestamps.
     */
    private fun maxCursor(current: String?, candidate: String): String = when {
        current == null -> candidate
        candidate > current -> candidate
        else -> current
    }

    private fun stateFile(): File {
        // mkdirs runs on each call, so the write in saveState has its directory even on first use.
        val dir = File(context.filesDir, "PelleVio/ThreadPool").apply { mkdirs() }
        return File(dir, "index_sync_state.json")
    }

    private fun loadState(): PersistedState? {
        val file = stateFile()
        if (!file.exists()) return null
        // A file that fails to parse is treated like a missing one.
        return runCatching {
            Json.decodeFromString<PersistedState>(file.readText())
        }.getOrNull()
    }

    private fun saveState() {
        val state = PersistedState(
            cursors = cursors,
            lastRunMs = lastRunMs,
            lastWakeAckMs = lastWakeAckMs,
        )
        stateFile().writeText(Json.encodeToString(state))
    }

    /**
     * Defaults let a file that lacks some fields still decode.
     */
    @Serializable
    private data class PersistedState(
        val cursors: Map<String, String> = emptyMap(),
        val lastRunMs: Long? = null,
        val lastWakeAckMs: Long? = null,
    )
}
