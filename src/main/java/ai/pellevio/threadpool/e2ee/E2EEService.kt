package ai.pellevio.threadpool.e2ee

import ai.pellevio.threadpool.api.RegisteredDevice
import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.SpaceKeyStore
import ai.pellevio.threadpool.crypto.ThreadPoolCrypto
import android.content.Context
import android.os.Build
import android.util.Base64
import java.util.Locale

/**
 * Seamless E2EE provisioning for the Android client.
 *
 * # Account-level model
 *  - One random `SDK` per conversation, generated on the user's first device.
 *  - Each device's `SDK`s are backed up under a per-USER recovery key (see
 *    [ai.pellevio.threadpool.crypto.ThreadPoolCrypto.unwrapSdksFromRecovery]).
 *  - Adding a new device = sign in + open the app. It imports its keys
 *    from either a sibling device's inbox package or the user's recovery-wrapped backup.
 */
object E2EEService {

    data class BootstrapResult(
        val deviceId: String,
        /** True if the device is blocked until a sibling unlocks it. */
        val waitingForSibling: Boolean,
        /** Freshly generated recovery code, to show the user once. Null if unchanged. */
        val newRecoverySecret: String? = null,
    )

    /**
     * Register this device and obtain its SDKs for [spaceIds].
     * Order: sibling package → (only if this is the user's first
     * device) generate a new SDK per space.
     */
    suspend fun bootstrap(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
        spaceIds: List<String>,
    ): BootstrapResult {
        val identity = ThreadPoolCrypto.DeviceIdentity.loadOrCreate(context)
        val pubB64 = Base64.encodeToString(identity.publicKeyX963, Base64.NO_WRAP)
        val deviceId = ThreadPoolAPI.registerDevice(
            auth, session, identity.fingerprint, "android", Build.MODEL, pubB64,
        )
        SpaceKeyStore.saveRegisteredDeviceId(context, deviceId)

        val devices = ThreadPoolAPI.listDevices(auth, session)
        // The user's first device is the one registered first, which the server lists first.
        val isFirstDevice = devices.size <= 1 ||
            devices.first().fingerprint == identity.fingerprint

        /**
         * Import sibling packages before the generation loop, so a space that a sibling already
         * keyed is not given a second, conflicting SDK.
         */
        importSiblingPackages(context, auth, session, deviceId, devices, identity)

        // Only the user's first device generates new SDKs for spaces that are still missing one;
        // a new SDK makes every sibling due a fresh package.
        for (spaceId in spaceIds) {
            if (SpaceKeyStore.sdk(context, spaceId) == null && isFirstDevice) {
                SpaceKeyStore.loadOrCreateSdk(context, spaceId)
                SpaceKeyStore.clearProvisioned(context)
            }
        }

        /**
         * Siblings are marked provisioned after one package. A partial key set sent now would
         * never be topped up, so provisioning and backup wait until every space has a key.
         */
        val stillMissing = spaceIds.any { SpaceKeyStore.sdk(context, it) == null }
        if (!stillMissing) provisionSiblings(context, auth, session, deviceId, devices, identity)

        val newSecret = if (!stillMissing) ensureRecoveryBackup(context, auth, session, spaceIds) else null
        return BootstrapResult(
            deviceId = deviceId,
            waitingForSibling = stillMissing,
            newRecoverySecret = newSecret,
        )
    }

    /** Poll for a sibling-provisioned package while waiting. Returns null if this device is not registered yet. */
    suspend fun pollSiblingUnlock(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
        spaceIds: List<String>,
    ): BootstrapResult? {
        // Only works after bootstrap or importFromRecovery has saved a device id.
        val deviceId = SpaceKeyStore.registeredDeviceId(context) ?: return null
        val identity = ThreadPoolCrypto.DeviceIdentity.loadOrCreate(context)
        val devices = ThreadPoolAPI.listDevices(auth, session)
        importSiblingPackages(context, auth, session, deviceId, devices, identity)
        val stillMissing = spaceIds.any { SpaceKeyStore.sdk(context, it) == null }
        if (stillMissing) return BootstrapResult(deviceId, waitingForSibling = true)

        provisionSiblings(context, auth, session, deviceId, devices, identity)
        val newSecret = ensureRecoveryBackup(context, auth, session, spaceIds)
        return BootstrapResult(deviceId, waitingForSibling = false, newRecoverySecret = newSecret)
    }

    /**
     * Rescue path: a new device pasted the user's recovery code. Unwrap EVERY SDK from the
     * account-bound backup, import them, register this device, and provision siblings.
     * No sibling needed.
     */
    suspend fun importFromRecovery(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
        secret: String,
        spaceIds: List<String>,
    ): BootstrapResult {
        val backup = ThreadPoolAPI.fetchUserKeyBackup(auth, session)
            ?: throw AuthException("No recovery backup found for this account")
        // Example: " ab12 cd34 " becomes "AB12CD34". Only spaces are removed inside the code. Tabs
        // and other separators stay.
        val normalized = normalizeRecoverySecret(secret)
        val keys = ThreadPoolCrypto.unwrapSdksFromRecovery(backup.first, normalized, backup.second)
        // An empty result throws instead of counting as a successful import.
        if (keys.isEmpty()) throw AuthException("Recovery backup is empty")

        SpaceKeyStore.importSdks(context, keys)
        // The normalized code is kept so ensureRecoveryBackup can later re-wrap new keys under the
        // same code.
        SpaceKeyStore.saveRecoverySecret(context, normalized)

        val identity = ThreadPoolCrypto.DeviceIdentity.loadOrCreate(context)
        val deviceId = ThreadPoolAPI.registerDevice(
            auth, session, identity.fingerprint, "android", Build.MODEL,
            Base64.encodeToString(identity.publicKeyX963, Base64.NO_WRAP),
        )
        SpaceKeyStore.saveRegisteredDeviceId(context, deviceId)
        val devices = ThreadPoolAPI.listDevices(auth, session)
        // The keys were imported before registering, so siblings get the full recovered set.
        provisionSiblings(context, auth, session, deviceId, devices, identity)
        return BootstrapResult(deviceId, waitingForSibling = false)
    }

    /** Push all local SDKs to registered siblings that have not been provisioned yet. */
    suspend fun provisionSiblingsNow(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
    ) {
        val deviceId = SpaceKeyStore.registeredDeviceId(context) ?: return
        val identity = ThreadPoolCrypto.DeviceIdentity.loadOrCreate(context)
        val devices = ThreadPoolAPI.listDevices(auth, session)
        provisionSiblings(context, auth, session, deviceId, devices, identity)
    }

    fun normalizeRecoverySecret(secret: String): String =
        secret.trim().uppercase(Locale.ROOT).replace(" ", "")

    // ==== internals ====

    private suspend fun importSiblingPackages(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
        deviceId: String,
        devices: List<RegisteredDevice>,
        identity: ThreadPoolCrypto.DeviceIdentity,
    ) {
        val packages = ThreadPoolAPI.fetchDeviceKeyPackages(auth, session, deviceId)
        if (packages.isEmpty()) return
        val pubById = devices.associate { it.id to it.publicKeyBase64 }
        for (pkg in packages) {
            // Skip packages whose source is unknown or no longer listed. The source's public key
            // is needed to unwrap them.
            val sourceId = pkg.sourceDeviceId ?: continue
            val pubB64 = pubById[sourceId] ?: continue
            val pub = Base64.decode(pubB64, Base64.DEFAULT)
            val wrapped = Base64.decode(pkg.wrappedPayloadBase64, Base64.DEFAULT)
            val imported = ThreadPoolCrypto.unwrapSdkPackage(wrapped, pub, identity)
            SpaceKeyStore.importSdks(context, imported)
        }
    }

    private suspend fun provisionSiblings(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
        deviceId: String,
        devices: List<RegisteredDevice>,
        identity: ThreadPoolCrypto.DeviceIdentity,
    ) {
        val localKeys = allLocalSdks(context)
        if (localKeys.isEmpty()) return
        val alreadyDone = SpaceKeyStore.provisionedDeviceIds(context)
        // Skip this device and siblings already marked. Marking happens only after a successful
        // upload, so a failed upload is retried on the next call.
        for (sibling in devices.filter { it.id != deviceId && it.id !in alreadyDone }) {
            val pub = Base64.decode(sibling.publicKeyBase64, Base64.DEFAULT)
            val wrapped = ThreadPoolCrypto.wrapSdkPackage(localKeys, pub, identity)
            ThreadPoolAPI.uploadDeviceKeyPackage(
                auth, session,
                sibling.id,
                deviceId,
                Base64.encodeToString(wrapped, Base64.NO_WRAP),
            )
            SpaceKeyStore.markProvisioned(context, sibling.id)
        }
    }

    private suspend fun ensureRecoveryBackup(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
        spaceIds: List<String>,
    ): String? {
        val existing = ThreadPoolAPI.fetchUserKeyBackup(auth, session)
        // Only the requested spaces are backed up, while sibling packages carry every local key.
        val keys = allLocalSdks(context, spaceIds.toSet())
        if (keys.isEmpty()) return null
        val existingSecret = SpaceKeyStore.savedRecoverySecret(context)
        // A backup is there: a device holding its code re-wraps it, keeping its keys, when a space key is missing from it.
        val backedUp = existing?.let { b ->
            existingSecret?.let { runCatching { ThreadPoolCrypto.unwrapSdksFromRecovery(b.first, it, b.second) }.getOrNull() }
        }
        // Return early when a backup exists that this device can't read (no saved code, or
        // unwrapping failed). Overwriting it would drop keys only it holds. Also return early when
        // the backup already covers every local key.
        if (existing != null && (backedUp == null || backedUp.keys.containsAll(keys.keys))) return null
        val isNew = existingSecret == null
        // A freshly generated code is saved locally before the upload.
        val secret = existingSecret ?: ThreadPoolCrypto.generateRecoverySecret().also {
            SpaceKeyStore.saveRecoverySecret(context, it)
        }
        // Every re-wrap gets a fresh salt, uploaded next to the wrapped keys.
        val salt = ThreadPoolCrypto.generateRecoverySalt()
        // Map plus lets the right operand win, so a local key replaces the backed-up key for the
        // same space. Spaces found only in the old backup are kept.
        val wrapped = ThreadPoolCrypto.wrapSdksForRecovery(backedUp.orEmpty() + keys, secret, salt)
        ThreadPoolAPI.uploadUserKeyBackup(
            auth, session,
            Base64.encodeToString(wrapped, Base64.NO_WRAP),
            Base64.encodeToString(salt, Base64.NO_WRAP),
        )
        // Only a newly generated code is returned, so the user sees it once. A re-wrap under a
        // saved code returns null.
        return if (isNew) secret else null
    }

    private fun allLocalSdks(context: Context, spaceIds: Set<String>? = null): Map<String, ByteArray> {
        val out = mutableMapOf<String, ByteArray>()
        for (id in SpaceKeyStore.allSpaceIds(context)) {
            if (spaceIds != null && id !in spaceIds) continue
            // Space ids listed without a stored SDK are skipped.
            val key = SpaceKeyStore.sdk(context, id) ?: continue
            out[id] = key
        }
        return out
    }
}
