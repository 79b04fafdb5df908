package ai.pellevio.threadpool.settings

import android.app.ActivityManager
import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * What this device may run: on-device meeting transcription and background ingest. Detected from the
 * device at first, then as the user set it in Settings → Preferences.
 */
@Serializable
data class DeviceCapabilities(
    val meetingEnabled: Boolean,
    val backgroundIngestEnabled: Boolean,
) {
    companion object {
        private const val PREFS = "threadpool_device_caps"
        private const val KEY = "caps"

        /** Both off: used until the device has been looked at. */
        fun conservativeDefault(): DeviceCapabilities = DeviceCapabilities(meetingEnabled = false, backgroundIngestEnabled = false)

        /** A low-RAM device runs neither transcription nor background ingest. */
        fun detect(context: Context): DeviceCapabilities {
            val lowRam = (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.isLowRamDevice ?: true
            return DeviceCapabilities(meetingEnabled = !lowRam, backgroundIngestEnabled = !lowRam)
        }

        fun load(context: Context): DeviceCapabilities {
            val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
                ?: return detect(context)
            return runCatching { Json.decodeFromString(serializer(), raw) }.getOrElse { detect(context) }
        }

        fun save(context: Context, caps: DeviceCapabilities) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY, Json.encodeToString(serializer(), caps)).apply()
        }
    }
}
