/*
 * Runs one Google sync pass for a space and returns a status line. It first checks, in order, that
 * background ingest is enabled, that the space's E2EE SDK is available, that a stored Google
 * credential decodes, and that some surface is selected. Any failed check returns a message before
 * later work starts. It then calls `EmailSenderSkipStore.beginSync()` once. Each selected surface
 * (Gmail, Chat, Docs) goes through `GoogleIngestService.syncSurface` in that order, using its own
 * discover, resync, list, pull, ack and done closures.
 */
package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.SpaceKeyStore
import ai.pellevio.threadpool.google.EmailSenderSkipStore
import ai.pellevio.threadpool.google.GoogleAPIClient
import ai.pellevio.threadpool.integrations.OAuthCredentialStore
import ai.pellevio.threadpool.settings.DeviceCapabilities

import android.content.Context

import kotlinx.coroutines.CoroutineScope

/**
 * Syncs each enabled Google surface (Gmail, Chat, Docs) in turn and joins their status messages.
 */
internal class GoogleIngestServiceSyncGoogleAccountClosure(
    private val context: Context,
    private val spaceId: String,
    private val auth: SupabaseAuthClient,
    private val session: AuthSession,
    private val updateMessage: (String) -> Unit,
    private val resync: Boolean,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        // This check comes first, so a disabled device returns without loading keys or
        // credentials.
        if (!DeviceCapabilities.load(context).backgroundIngestEnabled) {
            return "Background sync is off — enable in Settings"
        }
        // The SDK is passed to `OAuthCredentialStore.load` and to every `syncSurface` call, so a
        // null result stops the run here.
        val sdk = SpaceKeyStore.sdk(context, spaceId)
            ?: return "E2EE SDK unavailable — unlock another device or use recovery"
        // The space-scoped copy is used for credential loading and for the discover, resync, ack
        // and done closures. The unscoped `auth` is not used after this line.
        val scopedAuth = auth.copy(spaceId)
        val stored = OAuthCredentialStore.load(scopedAuth, session, "google", sdk)
        val cred = GoogleAPIClient.credential(stored.accessToken, stored.metadata)
            ?: return "Google credential missing — connect Google first"
        val sources = cred.sync
        // When nothing ingestible is selected, a Drive-only choice gets its own message instead of
        // the generic prompt.
        if (!sources.wantsAnyIngest) {
            return if (sources.drive) {
                "Drive files other than Docs/Sheets/Slides are not ingested yet. Turn on Email, Chat, Docs, Sheets, or Slides."
            } else {
                "Pick Email, Chat, Docs, Sheets, or Slides to sync."
            }
        }
        // This runs only after every early return has passed, so runs rejected above never begin a
        // skip-store sync.
        EmailSenderSkipStore.beginSync()

        // Collects one status string per surface that ran. The order is Gmail, Chat, Docs,
        // whichever of them are selected.
        val parts = mutableListOf<String>()

        if (sources.email) {
            // `resync` picks the "Resetting" label. It is also passed to `syncSurface`.
            updateMessage(if (resync) "Resetting Gmail…" else "Syncing Gmail…")
            // The final argument repeats the flag tested on the line above, so it is always true
            // at this call.
            parts += GoogleIngestService.syncSurface(
                context,
                scopedAuth,
                session,
                spaceId,
                sdk,
                cred,
                "gmail",
                "gmail-ingest",
                "Gmail",
                resync,
                updateMessage,
                GoogleIngestServiceGmailDiscoverClosure(scopedAuth, session),
                GoogleIngestServiceGmailResyncClosure(scopedAuth, session),
                GoogleIngestServiceGmailListPlacesClosure(cred),
                GoogleIngestServiceGmailPullClosure(cred),
                GoogleIngestServiceGmailAckClosure(scopedAuth),
                GoogleIngestServiceGmailDoneClosure(scopedAuth),
                sources.email,
            )
        }
        if (sources.chat) {
            updateMessage(if (resync) "Resetting Chat…" else "Syncing Google Chat…")
            parts += GoogleIngestService.syncSurface(
                context,
                scopedAuth,
                session,
                spaceId,
                sdk,
                cred,
                "gchat",
                "chat-ingest",
                "Chat",
                resync,
                updateMessage,
                GoogleIngestServiceChatDiscoverClosure(scopedAuth, session),
                GoogleIngestServiceChatResyncClosure(scopedAuth, session),
                GoogleIngestServiceChatListPlacesClosure(cred),
                GoogleIngestServiceChatPullClosure(cred),
                GoogleIngestServiceChatAckClosure(scopedAuth),
                GoogleIngestServiceChatDoneClosure(scopedAuth),
                sources.chat,
            )
        }
        // Docs is gated on `wantsDocsIngest`, the same value passed as the final argument below.
        if (sources.wantsDocsIngest) {
            updateMessage(if (resync) "Resetting Docs…" else "Syncing Docs, Sheets, and Slides…")
            parts += GoogleIngestService.syncSurface(
                context,
                scopedAuth,
                session,
                spaceId,
                sdk,
                cred,
                "gdocs",
                "docs-ingest",
                "Docs",
                resync,
                updateMessage,
                GoogleIngestServiceDocsDiscoverClosure(scopedAuth, session),
                GoogleIngestServiceDocsResyncClosure(scopedAuth, session),
                GoogleIngestServiceDocsListPlacesClosure(cred),
                GoogleIngestServiceDocsPullClosure(cred),
                GoogleIngestServiceDocsAckClosure(scopedAuth),
                GoogleIngestServiceDocsDoneClosure(scopedAuth),
                sources.wantsDocsIngest,
            )
        }

        // Empty parts are dropped before joining with spaces. For example, Gmail "A" and Chat ""
        // give "A", and all-empty parts give the fallback text.
        return parts.filter { it.isNotEmpty() }.joinToString(" ")
            .ifEmpty { "Google sync finished — nothing to sync" }
    }
}
