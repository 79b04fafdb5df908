/*
 * Keeps the single IMAP mailbox password in encrypted shared preferences, with AES-SIV for entry
 * keys and AES-GCM for values.
 */
package ai.pellevio.threadpool.imap

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object ImapPasswordStore {

    private const val PREFS = "threadpool_imap"
    private const val KEY = "mailbox_password"

    /**
     * Each call builds the master key and encrypted preferences afresh, so save, load and delete
     * need no prior setup.
     */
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

    fun save(context: Context, password: String) {
        prefs(context).edit().putString(KEY, password).apply()
    }

    fun load(context: Context): String? {
        // Surrounding whitespace is trimmed, and a blank value reads back as null, just like a
        // missing value.
        val stored = prefs(context).getString(KEY, null)?.trim()
        return stored?.ifEmpty { null }
    }

    fun delete(context: Context) {
        prefs(context).edit().remove(KEY).apply()
    }
}
