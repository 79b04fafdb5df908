package ai.pellevio.threadpool.crypto

import android.content.Context
import java.io.File

/**
 * Local store of each space's symmetric SpaceKey (SDK); also keeps the recovery code,
 * the devices already provisioned and this device's registered device_id.
 */
internal object SpaceKeyStore {

    /**
     * Created on every call, so callers can write files without checking the directory exists.
     */
    fun baseDir(context: Context): File =
        File(context.filesDir, "YourAmaryllis/ThreadPool/e2ee").apply { mkdirs() }

    /** The space's SDK; null when this device has none or it is not 32 bytes long. */
    fun sdk(context: Context, spaceId: String): ByteArray? {
        val f = File(baseDir(context), "$spaceId.sdk")
        // A file of any other length counts as no key, so loadOrCreateSdk treats the space as
        // keyless.
        return if (f.exists()) f.readBytes().takeIf { it.size == 32 } else null
    }

    /** Saves an SDK; ignored when it is not 32 bytes long. */
    fun saveSdk(context: Context, spaceId: String, sdk: ByteArray) {
        // Checking the length here means sdk() never discards a key this method wrote.
        if (sdk.size != 32) return
        File(baseDir(context), "$spaceId.sdk").writeBytes(sdk)
    }

    /** This device's SDK for the space; a new one is generated and saved when there is none. */
    fun loadOrCreateSdk(context: Context, spaceId: String): ByteArray =
        sdk(context, spaceId) ?: ThreadPoolCrypto.generateSdk().also { saveSdk(context, spaceId, it) }

    /** Imports several SpaceKeys at once. */
    fun importSdks(context: Context, keys: Map<String, ByteArray>) {
        // Each key is checked on its own: a wrong-length one is skipped without stopping the rest,
        // and an existing key for the same space is overwritten.
        keys.forEach { (spaceId, sdk) -> saveSdk(context, spaceId, sdk) }
    }

    /** Ids of all spaces this device holds an SDK for. */
    fun allSpaceIds(context: Context): List<String> =
        (baseDir(context).listFiles() ?: emptyArray())
            .filter { it.extension == "sdk" }
            .map { it.nameWithoutExtension }

    // ── Saved key recovery code ─────────────

    /** The saved recovery code; null when there is none or it is empty. */
    fun savedRecoverySecret(context: Context): String? {
        val f = File(baseDir(context), "recovery_secret.txt")
        return if (f.exists()) f.readText().trim().takeIf { it.isNotEmpty() } else null
    }

    fun saveRecoverySecret(context: Context, secret: String) {
        File(baseDir(context), "recovery_secret.txt").writeText(secret)
    }

    /** Ids of the devices already given the SDKs (stored comma-separated). */
    fun provisionedDeviceIds(context: Context): Set<String> {
        val f = File(baseDir(context), "provisioned_devices.json")
        // Despite the .json name, the file holds plain comma-separated ids; an empty file yields
        // an empty set.
        return if (f.exists()) f.readText().split(",").filter { it.isNotEmpty() }.toSet() else emptySet()
    }

    fun markProvisioned(context: Context, deviceId: String) {
        val set = provisionedDeviceIds(context).toMutableSet().apply { add(deviceId) }
        // Using a set drops a repeat id, and sorting keeps the file the same whatever the
        // insertion order.
        File(baseDir(context), "provisioned_devices.json").writeText(set.sorted().joinToString(","))
    }

    /** Forgets which devices were provisioned, so each gets the local SDKs again. */
    fun clearProvisioned(context: Context) {
        File(baseDir(context), "provisioned_devices.json").delete()
    }

    /** This device's registered device_id; null = not registered yet. */
    fun registeredDeviceId(context: Context): String? {
        val f = File(baseDir(context), "device_id.txt")
        return if (f.exists()) f.readText().trim().takeIf { it.isNotEmpty() } else null
    }

    fun saveRegisteredDeviceId(context: Context, deviceId: String) {
        File(baseDir(context), "device_id.txt").writeText(deviceId)
    }
}
