/*
 * Holds the on/off switches for each Google source and converts them to and from metadata maps.
 * fromCredentialMetadata looks for a nested map under "google_sync", then "googleSync". fromMap
 * reads each key with the same defaults as the constructor and DEFAULT, so a missing or odd value
 * never changes the default outcome.
 */
package ai.pellevio.threadpool.google

/** Which Google Workspace sources are enabled for sync. */
data class GoogleSyncSources(
    val email: Boolean = true,
    val docs: Boolean = true,
    val sheets: Boolean = true,
    val drive: Boolean = false,
    val slides: Boolean = false,
    val chat: Boolean = true,
) {
    /**
     * drive is left out, so a config with only drive enabled reports false.
     */
    val wantsAnyIngest: Boolean
        get() = email || wantsDocsIngest || chat
    val wantsDocsIngest: Boolean
        get() = docs || sheets || slides

    fun toMetadataMap(): Map<String, Any> =
        mapOf(
            "email" to email,
            "docs" to docs,
            "sheets" to sheets,
            "drive" to drive,
            "slides" to slides,
            "chat" to chat,
        )

    companion object {
        val DEFAULT =
            GoogleSyncSources(
                email = true,
                docs = true,
                sheets = true,
                drive = false,
                slides = false,
                chat = true,
            )

        // A null map returns DEFAULT, and an empty map builds the same values key by key.
        fun fromMap(dict: Map<String, Any?>?): GoogleSyncSources {
            if (dict == null) return DEFAULT
            return GoogleSyncSources(
                email = flag(dict, "email", default = true),
                docs = flag(dict, "docs", default = true),
                sheets = flag(dict, "sheets", default = true),
                drive = flag(dict, "drive", default = false),
                slides = flag(dict, "slides", default = false),
                chat = flag(dict, "chat", default = true),
            )
        }

        fun fromCredentialMetadata(metadata: Map<String, Any?>): GoogleSyncSources {
            val nested =
                metadata["google_sync"] as? Map<String, Any?>
                    ?: metadata["googleSync"] as? Map<String, Any?>
            return fromMap(nested)
        }

        private fun flag(
            dict: Map<String, Any?>,
            key: String,
            default: Boolean,
        ): Boolean =
            when (val value = dict[key]) {
                is Boolean -> value
                is Number -> value.toInt() != 0
                else -> default
            }
    }
}
