/*
 * Both entry points funnel into runSync, which checks device capability, restores and refreshes
 * the stored session, fetches the account, resolves the space list and saves the active space
 * before asking BackgroundSyncPolicy whether to proceed. A "sibling_provision" push bypasses both
 * capability and policy gates and goes to the provisioning path. Every other accepted run does the
 * topic index cycle and then vendor ingest. Failures are reported as an Outcome instead of being
 * thrown, so callers only need to branch on the returned value.
 */
package ai.pellevio.threadpool.sync

import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SessionStore
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.SpaceKeyStore
import ai.pellevio.threadpool.crypto.ThreadPoolCrypto
import ai.pellevio.threadpool.e2ee.E2EEService
import ai.pellevio.threadpool.index.TopicIndexSyncService
import ai.pellevio.threadpool.ingest.BackgroundVendorIngestService
import ai.pellevio.threadpool.integrations.IntegrationsService
import ai.pellevio.threadpool.settings.AppSpaceStore
import ai.pellevio.threadpool.settings.DeviceCapabilities
import ai.pellevio.threadpool.spaces.SpaceOnboarding
import android.content.Context

/**
 * Runs index + vendor sync in the background, either on a schedule or when a silent push arrives.
 */
object BackgroundSyncRunner {
    /**
     * Skipped means a gate or policy declined the run, NoSession means no stored session exists,
     * and Failed means a network or service call threw.
     */
    enum class Outcome {
        Skipped,
        Ran,
        NoSession,
        Failed,
    }

    suspend fun handleSilentPush(context: Context, kind: String): Outcome {
        if (!BackgroundSyncPolicy.handlesPushKind(kind)) return Outcome.Skipped
        // Only the "index_sync" kind forces the index cycle; other accepted kinds run it unforced.
        return runSync(context, pushKind = kind, forceIndex = kind == "index_sync")
    }

    suspend fun runScheduledSync(context: Context): Outcome {
        return runSync(context, pushKind = null, forceIndex = false)
    }

    private suspend fun runSync(
        context: Context,
        pushKind: String?,
        forceIndex: Boolean,
    ): Outcome {
        // Sibling provisioning must work even with background ingest disabled, so that kind is
        // exempt here and again at the policy check.
        if (!DeviceCapabilities.load(context).backgroundIngestEnabled &&
            pushKind != "sibling_provision"
        ) {
            return Outcome.Skipped
        }

        val auth = SupabaseAuthClient()
        // The session may come back refreshed; a missing stored session ends the run before any
        // network call.
        val session = ensureStoredSession(context, auth) ?: return Outcome.NoSession
        val me = try {
            ThreadPoolAPI.me(auth, session)
        } catch (_: Throwable) {
            return Outcome.Failed
        }

        val persisted = AppSpaceStore.load(context)
        // The server's spaces take priority; the persisted list is used only when the server
        // reports none, e.g. server [] and stored [a, b] gives [a, b].
        val spaceIds = SpaceOnboarding.spaceIds(me.spaces).ifEmpty {
            persisted?.spaceIds.orEmpty()
        }
        if (spaceIds.isEmpty()) return Outcome.Skipped

        // A saved active space survives only if still listed: saved "c" with spaces [a, b] falls
        // back to "a".
        val activeSpaceId = persisted?.activeSpaceId?.takeIf { it in spaceIds } ?: spaceIds.first()
        // Later calls share this client, so the space must be set before them.
        auth.spaceId = activeSpaceId
        AppSpaceStore.save(context, spaceIds, activeSpaceId)

        val cachedSdkSpaceIds = spaceIds.filter { SpaceKeyStore.sdk(context, it) != null }.toSet()
        val waitingForSiblingUnlock = BackgroundSyncPolicy.isWaitingForSibling(spaceIds, cachedSdkSpaceIds)
        val backgroundIngestEnabled = DeviceCapabilities.load(context).backgroundIngestEnabled
        // hasSession is always true here because a null session already returned NoSession.
        if (!BackgroundSyncPolicy.canRunSync(
                backgroundIngestEnabled = backgroundIngestEnabled,
                waitingForSibling = waitingForSiblingUnlock,
                hasSession = true,
                spaceIds = spaceIds,
            ) && pushKind != "sibling_provision"
        ) {
            return Outcome.Skipped
        }

        if (pushKind == "sibling_provision") {
            return handleSiblingProvision(context, auth, session)
        }

        return runIndexAndVendor(context, auth, session, spaceIds, activeSpaceId, forceIndex)
    }

    private suspend fun runIndexAndVendor(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
        spaceIds: List<String>,
        activeSpaceId: String,
        forceIndex: Boolean,
    ): Outcome {
        return try {
            // Index runs before vendor ingest, so an index exception skips ingest and yields
            // Failed.
            TopicIndexSyncService(context).runCycle(
                auth = auth,
                session = session,
                spaceIds = spaceIds,
                force = forceIndex,
            )
            val integrations = IntegrationsService.loadRows(auth, session)
            // Ingest covers only the active space, while the index cycle covered every space id.
            BackgroundVendorIngestService.runDueSyncs(
                context = context,
                auth = auth,
                session = session,
                spaceId = activeSpaceId,
                integrations = integrations,
                BackgroundVendorIngestService.SyncFlags(false, false, false, false, false),
            )
            Outcome.Ran
        } catch (_: Throwable) {
            Outcome.Failed
        }
    }

    private suspend fun handleSiblingProvision(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
    ): Outcome {
        return try {
            val deviceFingerprint = ThreadPoolCrypto.DeviceIdentity.loadOrCreate(context).fingerprint
            // The wake is acknowledged with this device's fingerprint before siblings are
            // provisioned and unlock is polled.
            ThreadPoolAPI.siblingProvisionWake(
                auth = auth,
                session = session,
                deviceFingerprint = deviceFingerprint,
                ack = true,
            )
            E2EEService.provisionSiblingsNow(context, auth, session)
            // The account is fetched again so unlock polling uses the server's current spaces, not
            // the persisted fallback.
            val me = ThreadPoolAPI.me(auth, session)
            E2EEService.pollSiblingUnlock(
                context = context,
                auth = auth,
                session = session,
                spaceIds = SpaceOnboarding.spaceIds(me.spaces),
            )
            Outcome.Ran
        } catch (_: Throwable) {
            Outcome.Failed
        }
    }

    private suspend fun ensureStoredSession(
        context: Context,
        auth: SupabaseAuthClient,
    ): AuthSession? {
        val stored = SessionStore.load(context) ?: return null
        val refreshed = auth.validSession(stored)
        // The store is rewritten only when validation produced a different session.
        if (refreshed != stored) SessionStore.save(context, refreshed)
        return refreshed
    }
}
