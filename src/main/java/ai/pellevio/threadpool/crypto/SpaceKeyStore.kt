package ai.pellevio.threadpool.crypto

import android.content.Context
import java.io.File

/**
 * 按 Space 持有的对称 SpaceKey（SDK）本地存储，另存恢复口令、
 * 已供给设备列表与本机注册的 device_id。
 */
internal object SpaceKeyStore {

    fun baseDir(context: Context): File =
        File(context.filesDir, "YourAmaryllis/ThreadPool/e2ee").apply { mkdirs() }

    /** 取某 Space 的 SDK；本机没有或长度不是 32 字节则返回 null。 */
    fun sdk(context: Context, spaceId: String): ByteArray? {
        val f = File(baseDir(context), "$spaceId.sdk")
        return if (f.exists()) f.readBytes().takeIf { it.size == 32 } else null
    }

    /** 保存 SDK；长度不是 32 字节时忽略。 */
    fun saveSdk(context: Context, spaceId: String, sdk: ByteArray) {
        if (sdk.size != 32) return
        File(baseDir(context), "$spaceId.sdk").writeBytes(sdk)
    }

    /** 取本机的 SDK，没有则生成并保存一份新的。 */
    fun loadOrCreateSdk(context: Context, spaceId: String): ByteArray =
        sdk(context, spaceId) ?: ThreadPoolCrypto.generateSdk().also { saveSdk(context, spaceId, it) }

    /** 批量导入 SpaceKey。 */
    fun importSdks(context: Context, keys: Map<String, ByteArray>) {
        keys.forEach { (spaceId, sdk) -> saveSdk(context, spaceId, sdk) }
    }

    /** 本机持有 SDK 的全部 Space id。 */
    fun allSpaceIds(context: Context): List<String> =
        (baseDir(context).listFiles() ?: emptyArray())
            .filter { it.extension == "sdk" }
            .map { it.nameWithoutExtension }

    // ── 已保存的密钥恢复口令 ─────────────

    /** 读取保存的恢复口令；不存在或为空时返回 null。 */
    fun savedRecoverySecret(context: Context): String? {
        val f = File(baseDir(context), "recovery_secret.txt")
        return if (f.exists()) f.readText().trim().takeIf { it.isNotEmpty() } else null
    }

    fun saveRecoverySecret(context: Context, secret: String) {
        File(baseDir(context), "recovery_secret.txt").writeText(secret)
    }

    /** 已供给 SDK 的设备 id 集合（以逗号分隔存储）。 */
    fun provisionedDeviceIds(context: Context): Set<String> {
        val f = File(baseDir(context), "provisioned_devices.json")
        return if (f.exists()) f.readText().split(",").filter { it.isNotEmpty() }.toSet() else emptySet()
    }

    fun markProvisioned(context: Context, deviceId: String) {
        val set = provisionedDeviceIds(context).toMutableSet().apply { add(deviceId) }
        File(baseDir(context), "provisioned_devices.json").writeText(set.sorted().joinToString(","))
    }

    /** Forgets which devices were provisioned, so each gets the local SDKs again. */
    fun clearProvisioned(context: Context) {
        File(baseDir(context), "provisioned_devices.json").delete()
    }

    /** 本机已注册的 device_id；null=尚未注册。 */
    fun registeredDeviceId(context: Context): String? {
        val f = File(baseDir(context), "device_id.txt")
        return if (f.exists()) f.readText().trim().takeIf { it.isNotEmpty() } else null
    }

    fun saveRegisteredDeviceId(context: Context, deviceId: String) {
        File(baseDir(context), "device_id.txt").writeText(deviceId)
    }
}
