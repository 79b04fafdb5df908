/*
 * Runs hourly background ingestion for connected vendor integrations and keeps each vendor's last
 * run time in a JSON file under the app's files directory. runDueSyncs loads that state once and
 * then checks each vendor for a connection, any prerequisites, a busy flag and the cadence. A
 * vendor that passes has its sync closure run through IngestDebug.trace, has its time stamped, and
 * the state is saved once at the end. markSynced stamps one platform after a sync started
 * elsewhere. The cadence helpers are pure, so scheduling can be checked without a Context.
 */
package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.imap.ImapPasswordStore
import ai.pellevio.threadpool.imap.ImapSettingsStore
import ai.pellevio.threadpool.integrations.IntegrationRow
import ai.pellevio.threadpool.settings.DeviceCapabilities
import ai.pellevio.threadpool.settings.IngestDebug
import android.content.Context
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Periodic Slack / GitHub / Jira / Google / IMAP ingest.
 * Cadence: hourly per connected vendor integration.
 *
 * Skipped entirely when [DeviceCapabilities.backgroundIngestEnabled] is off.
 */
object BackgroundVendorIngestService {
    /**
     * One hour, 3,600,000 ms.
     */
    const val INTERVAL_MS = 60L * 60L * 1000L

    /**
     * A true flag means that platform is already syncing, so runDueSyncs leaves it alone for this
     * pass.
     */
    data class SyncFlags(
        val slack: Boolean,
        val github: Boolean,
        val jira: Boolean,
        val google: Boolean,
        val imap: Boolean = false,
    )

    /** Pure cadence check — hourly when [lastMs] set; false when never synced. */
    fun shouldRunVendorSync(lastMs: Long?, nowMs: Long): Boolean {
        /**
         * A null time means never synced, which blocks the sync here. For example, last 1,000 and
         * now 3,601,000 differ by exactly 3,600,000, which returns true because the check is >=.
         */
        val last = lastMs ?: return false
        return nowMs - last >= INTERVAL_MS
    }

    /** Like [shouldRunVendorSync], but also runs when Google was never synced. */
    fun shouldRunGoogleVendorSync(lastMs: Long?, nowMs: Long): Boolean {
        if (lastMs == null) return true
        return nowMs - lastMs >= INTERVAL_MS
    }

    /**
     * Only the first row with id "jira" is checked, and a missing row or null project list gives
     * false through the == true comparison.
     */
    fun jiraHasProjects(integrations: List<IntegrationRow>): Boolean =
        integrations.firstOrNull { it.id == "jira" }?.jiraProjects?.isNotEmpty() == true

    fun slackHasChannels(integrations: List<IntegrationRow>): Boolean =
        integrations.firstOrNull { it.id == "slack" }?.slackChannels?.isNotEmpty() == true

    /** Run vendors whose interval elapsed; skip platforms marked busy by [syncing]. */
    suspend fun runDueSyncs(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
        spaceId: String,
        integrations: List<IntegrationRow>,
        syncing: SyncFlags,
    ) {
        // Returning here also skips saveState, so no timestamps change while background ingest is
        // off.
        if (!DeviceCapabilities.load(context).backgroundIngestEnabled) {
            return
        }

        // One clock reading is shared, so every vendor run in this pass gets the same timestamp.
        val now = System.currentTimeMillis()
        var state = loadState(context)
        // A vendor counts as connected if any row with its id has connected set.
        fun connected(id: String) = integrations.any { it.id == id && it.connected }
        val noop: (String) -> Unit = {}
        // Sets the space on the shared auth client before any closure uses it.
        auth.spaceId = spaceId

        if (
            connected("slack") &&
            slackHasChannels(integrations) &&
            !syncing.slack &&
            shouldRunVendorSync(state.lastSlackMs, now)
        ) {
            // Errors are swallowed and the timestamp below still advances, so a failing vendor is
            // retried only after the next full interval.
            runCatching {
                IngestDebug.trace(
                    context, "slack", false, noop,
                    BackgroundVendorIngestServiceSlackSyncClosure(context, auth, session, spaceId),
                )
            }
            state = state.copy(lastSlackMs = now)
        }

        if (
            connected("github") &&
            !syncing.github &&
            shouldRunVendorSync(state.lastGithubMs, now)
        ) {
            runCatching {
                IngestDebug.trace(
                    context, "github", false, noop,
                    BackgroundVendorIngestServiceGitHubSyncClosure(context, auth, session, spaceId),
                )
            }
            state = state.copy(lastGithubMs = now)
        }

        if (
            connected("jira") &&
            jiraHasProjects(integrations) &&
            !syncing.jira &&
            shouldRunVendorSync(state.lastJiraMs, now)
        ) {
            runCatching {
                IngestDebug.trace(
                    context, "jira", false, noop,
                    BackgroundVendorIngestServiceJiraSyncClosure(context, auth, session, spaceId),
                )
            }
            state = state.copy(lastJiraMs = now)
        }

        if (
            connected("google") &&
            !syncing.google &&
            shouldRunGoogleVendorSync(state.lastGoogleMs, now)
        ) {
            runCatching {
                IngestDebug.trace(
                    context, "google", false, noop,
                    BackgroundVendorIngestServiceGoogleSyncClosure(context, auth, session, spaceId),
                )
            }
            state = state.copy(lastGoogleMs = now)
        }

        if (
            connected("imap") &&
            !syncing.imap &&
            shouldRunVendorSync(state.lastImapMs, now)
        ) {
            // If settings or password are missing, the timestamp is left unchanged, so the next
            // call checks IMAP again.
            val settings = ImapSettingsStore.load(context)
            val password = ImapPasswordStore.load(context)
            if (settings != null && password != null) {
                runCatching {
                    IngestDebug.trace(
                        context, "imap", false, noop,
                        BackgroundVendorIngestServiceImapSyncClosure(
                            context, auth, session, spaceId, settings, password,
                        ),
                    )
                }
                state = state.copy(lastImapMs = now)
            }
        }

        // Runs even when nothing ran, rewriting the loaded state.
        saveState(context, state)
    }

    fun markSynced(context: Context, platform: String) {
        val now = System.currentTimeMillis()
        var state = loadState(context)
        // An unrecognised platform returns without saving anything.
        state = when (platform) {
            "slack" -> state.copy(lastSlackMs = now)
            "github" -> state.copy(lastGithubMs = now)
            "jira" -> state.copy(lastJiraMs = now)
            "google" -> state.copy(lastGoogleMs = now)
            "imap" -> state.copy(lastImapMs = now)
            else -> return
        }
        saveState(context, state)
    }

    /**
     * Calls mkdirs on every use, so the directory exists before each read or write.
     */
    private fun stateFile(context: Context) =
        File(File(context.filesDir, "PelleVio/ThreadPool").apply { mkdirs() }, "vendor_ingest_state.json")

    private fun loadState(context: Context): PersistedState {
        val file = stateFile(context)
        if (!file.exists()) return PersistedState()
        // An unreadable file falls back to empty state, where every timestamp is null. Non-Google
        // vendors then stay idle here until markSynced records them.
        return runCatching {
            Json.decodeFromString(PersistedState.serializer(), file.readText())
        }.getOrDefault(PersistedState())
    }

    private fun saveState(context: Context, state: PersistedState) {
        // Writes the whole object, so each update must carry the other fields forward through
        // copy.
        stateFile(context).writeText(Json.encodeToString(PersistedState.serializer(), state))
    }

    /**
     * The null defaults let absent keys decode as never synced.
     */
    @Serializable
    private data class PersistedState(
        val lastSlackMs: Long? = null,
        val lastGithubMs: Long? = null,
        val lastJiraMs: Long? = null,
        val lastGoogleMs: Long? = null,
        val lastImapMs: Long? = null,
    )
}
