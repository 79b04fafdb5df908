/*
 * Stores and reads a user-supplied API key for each AiProviderKind in an
 * EncryptedSharedPreferences file, with one entry keyed by the enum name, such as COMPANY. Every
 * call reopens that file through prefs, which is protected by an AES-256-GCM master key.
 */
package ai.pellevio.threadpool.ai

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** The user's own API key per provider kind, in the app's encrypted preferences. */
object AiKeyStore {

    private const val PREFS = "threadpool_ai_keys"

    private fun prefs(context: Context): SharedPreferences =
        EncryptedSharedPreferences.create(
            context,
            PREFS,
            MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

    fun hasKey(context: Context, kind: AiProviderKind): Boolean = load(context, kind) != null

    fun save(context: Context, kind: AiProviderKind, key: String) {
        prefs(context).edit().putString(kind.name, key).apply()
    }

    /**
     * Trimming here means a key saved as blank or whitespace reads back as null, so hasKey reports
     * false for it. save itself stores the string untrimmed.
     */
    fun load(context: Context, kind: AiProviderKind): String? =
        prefs(context).getString(kind.name, null)?.trim()?.ifEmpty { null }

    fun delete(context: Context, kind: AiProviderKind) {
        prefs(context).edit().remove(kind.name).apply()
    }
}
