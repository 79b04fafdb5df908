/*
 * Captures the IMAP settings and password alongside the session so a background IMAP sync can be
 * stored as a suspend function value and started later with only a progress callback.
 */
package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.imap.ImapConnectionSettings
import android.content.Context

/**
 * Runs a non-initial [ImapIngestService.sync] with pre-loaded credentials,
 * passing a fresh empty folder→UID map.
 */
internal class BackgroundVendorIngestServiceImapSyncClosure(
    private val context: Context,
    private val client: SupabaseAuthClient,
    private val session: AuthSession,
    private val spaceId: String,
    private val settings: ImapConnectionSettings,
    private val password: String,
) : suspend ((String) -> Unit) -> String {
    override suspend operator fun invoke(emit: (String) -> Unit): String {
        // A new map is built on each call, so this closure keeps no UID state between invocations;
        // emit is forwarded as updateMessage.
        return ImapIngestService.sync(
            context = context,
            auth = client,
            session = session,
            spaceId = spaceId,
            settings = settings,
            password = password,
            placeUids = mutableMapOf(),
            resync = false,
            updateMessage = emit,
        )
    }
}
