/*
 * Checks the space-key encryption. A topic rollup sealed under a space's key decrypts only with
 * that key and otherwise falls back to placeholders. A package of space keys wrapped for a second
 * device opens there after its identity is reloaded from its files, and a recovery backup fails to
 * open with a different secret. The second device is a ContextWrapper with its own temporary files
 * directory.
 */
package ai.pellevio.threadpool.crypto

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import android.content.ContextWrapper
import android.util.Base64
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThreadPoolCryptoTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun topicPayloadOpensOnlyUnderItsSpaceKey() {
        val sdk = SpaceKeyStore.loadOrCreateSdk(context, "space-1")
        val sealed = TopicE2EE.encryptRollup("Release 2.4", "Ship on Friday\nafter QA", sdk)
        val b64 = Base64.encodeToString(sealed.payload, Base64.NO_WRAP)
        val placeholder = TopicE2EE.PLACEHOLDER
        assertEquals("Release 2.4" to "Ship on Friday\nafter QA",
            TopicE2EE.decryptFeedFields(placeholder, placeholder, 1, b64, sdk))
        // With a fresh random key the fields come back as the placeholders passed in rather than
        // as an exception.
        assertEquals(placeholder to placeholder,
            TopicE2EE.decryptFeedFields(placeholder, placeholder, 1, b64, ThreadPoolCrypto.generateSdk()))
    }

    @Test
    fun siblingPackageCarriesSpaceKeysBetweenDevices() {
        // Overriding getFilesDir gives this context its own empty directory, so loadOrCreate makes
        // a second, distinct identity there.
        val otherDevice = object : ContextWrapper(context) {
            val dir: File = Files.createTempDirectory("device-b").toFile()
            override fun getFilesDir(): File = dir
        }
        val a = ThreadPoolCrypto.DeviceIdentity.loadOrCreate(context)
        val b = ThreadPoolCrypto.DeviceIdentity.loadOrCreate(otherDevice)
        assertNotEquals(a.fingerprint, b.fingerprint)
        val keys = mapOf("space-1" to ThreadPoolCrypto.generateSdk(), "space-2" to ThreadPoolCrypto.generateSdk())
        // Device a wraps the keys for b's public key; unwrapping takes a's public key and b's
        // identity, the other half of each pair.
        val wrapped = ThreadPoolCrypto.wrapSdkPackage(keys, b.publicKeyX963, a)
        // The recipient opens it later with its identity reloaded from its files.
        val reloaded = ThreadPoolCrypto.DeviceIdentity.loadOrCreate(otherDevice)
        assertEquals(b.fingerprint, reloaded.fingerprint)
        val opened = ThreadPoolCrypto.unwrapSdkPackage(wrapped, a.publicKeyX963, reloaded)
        assertEquals(keys.keys, opened.keys)
        keys.forEach { (id, sdk) -> assertArrayEquals(sdk, opened[id]) }
    }

    @Test
    fun recoveryBackupOpensOnlyWithItsSecret() {
        val keys = mapOf("space-1" to ThreadPoolCrypto.generateSdk())
        val secret = ThreadPoolCrypto.generateRecoverySecret()
        val salt = ThreadPoolCrypto.generateRecoverySalt()
        val wrapped = ThreadPoolCrypto.wrapSdksForRecovery(keys, secret, salt)
        assertArrayEquals(keys["space-1"], ThreadPoolCrypto.unwrapSdksFromRecovery(wrapped, secret, salt)["space-1"])
        assertThrows(Exception::class.java) {
            // A changed secret must make unwrapping throw rather than return wrong keys.
            ThreadPoolCrypto.unwrapSdksFromRecovery(wrapped, secret.reversed() + "X", salt)
        }
    }
}
