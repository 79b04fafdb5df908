/*
 * Stores the settings as one JSON string under a single key in private SharedPreferences. Both
 * load and save pass values through clamped(), so stored and loaded settings keep the poll
 * interval within 30–600 seconds and the clustering threshold within 0.5–0.95.
 */
package ai.pellevio.threadpool.settings

import ai.pellevio.threadpool.ai.AiProviderKind
import ai.pellevio.threadpool.api.VertexClient
import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * In-app settings (the AI provider choice, poll interval, similarity threshold and so on),
 * kept as JSON in SharedPreferences.
 */
@Serializable
data class AppSettings(
    val aiProviderKind: String = "COMPANY",
    val reviveUnfollowedOnActivity: Boolean = true,
    /**
     * Whether debug mode is on.
     */
    val debugMode: Boolean = false,
    val pollIntervalSeconds: Int = 60,
    val clusteringThreshold: Double = VertexClient.TOPIC_RETRIEVE,
) {
    fun kind(): AiProviderKind = AiProviderKind.fromRaw(aiProviderKind)

    /**
     * Only the two numeric fields are bounded and the rest are copied unchanged; for example, a
     * poll interval of 10 becomes 30 and a threshold of 0.99 becomes 0.95.
     */
    fun clamped(): AppSettings = copy(
        pollIntervalSeconds = clampPollInterval(pollIntervalSeconds),
        clusteringThreshold = clampRetrieve(clusteringThreshold),
    )

    companion object {
        private const val PREFS = "threadpool_app_settings"
        private const val KEY = "settings"

        fun clampPollInterval(v: Int): Int = v.coerceIn(30, 600)
        fun clampRetrieve(v: Double): Double = v.coerceIn(0.5, 0.95)

        // With no stored string, this returns defaults; a decode failure is caught by runCatching
        // and also yields defaults instead of throwing.
        fun load(context: Context): AppSettings {
            val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, null) ?: return AppSettings()
            return runCatching {
                Json.decodeFromString(serializer(), raw).clamped()
            }.getOrDefault(AppSettings())
        }

        // Clamps before encoding, so the stored JSON already holds bounded values; apply() writes
        // asynchronously.
        fun save(context: Context, settings: AppSettings) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY, Json.encodeToString(serializer(), settings.clamped()))
                .apply()
        }
    }
}
