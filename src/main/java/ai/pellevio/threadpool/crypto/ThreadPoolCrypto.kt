/*
 * Provides the end-to-end encryption steps. Every sealed blob, whether a space payload, a sibling
 * key package or a recovery backup, goes through encryptPayload and decryptPayload; only the
 * 32-byte key differs. Sibling packages derive that key from ECDH between this device's identity
 * and the other device's public key, followed by HKDF. Recovery backups derive it from the
 * recovery code and salt with PBKDF2. Key maps travel as JSON of Base64 strings through encodeKeys
 * and decodeKeys. The device identity comes from loadOrCreate and is passed into the package
 * calls.
 */
package ai.pellevio.threadpool.crypto

import android.content.Context
import android.util.Base64
import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * E2EE primitives: AES-256-GCM payloads under a space's SDK ("combined" = nonce ‖ ciphertext ‖ tag),
 * the device's P-256 identity, ECDH + HKDF-SHA256 sibling packages, and PBKDF2-wrapped recovery backups.
 */
object ThreadPoolCrypto {

    /**
     * A 12-byte GCM nonce and a 128-bit (16-byte) tag make a combined payload 28 bytes longer than
     * its plaintext. For example, 100 bytes of plaintext become 128 bytes.
     */
    private const val NONCE_BYTES = 12
    private const val TAG_BITS = 128
    /**
     * Each recovery wrap or unwrap runs this many HMAC-SHA256 rounds, so a recovery key derivation
     * is deliberately slow.
     */
    private const val PBKDF2_ITERATIONS = 210_000
    private const val RECOVERY_ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    /**
     * One shared SecureRandom serves nonces, keys, salts, recovery codes and key-pair generation.
     */
    private val random = SecureRandom()

    /** Encrypts [plain] under the 32-byte [sdk]; returns nonce ‖ ciphertext ‖ tag. */
    fun encryptPayload(plain: ByteArray, sdk: ByteArray): ByteArray {
        // A fresh random nonce is drawn for every encryption, so the same key is never reused with
        // the same nonce except by chance.
        val nonce = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(sdk, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        // The nonce is prepended to the ciphertext and tag that doFinal returns, which gives the
        // combined layout decryptPayload expects.
        return nonce + cipher.doFinal(plain)
    }

    /** Decrypts a combined payload; throws when [sdk] is not the key it was sealed under. */
    fun decryptPayload(combined: ByteArray, sdk: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The nonce is read from the first 12 bytes of the combined buffer rather than passed
        // separately.
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(sdk, "AES"),
            GCMParameterSpec(TAG_BITS, combined, 0, NONCE_BYTES),
        )
        // Authentication covers everything after the nonce. A wrong key or any altered byte makes
        // doFinal throw instead of returning data.
        return cipher.doFinal(combined, NONCE_BYTES, combined.size - NONCE_BYTES)
    }

    /** A fresh random 32-byte space key. */
    fun generateSdk(): ByteArray = ByteArray(32).also { random.nextBytes(it) }

    /** This device's EC P-256 key pair, kept in the e2ee folder of the app's files. */
    class DeviceIdentity private constructor(
        internal val privateKey: PrivateKey,
        /** Uncompressed X9.63 public key: 0x04 ‖ X ‖ Y. */
        val publicKeyX963: ByteArray,
    ) {
        /** Lowercase hex SHA-256 of [publicKeyX963]. */
        val fingerprint: String =
            MessageDigest.getInstance("SHA-256").digest(publicKeyX963).joinToString("") { "%02x".format(it) }

        companion object {
            /**
             * Serialises first-time creation, so two concurrent callers cannot each generate a
             * pair and overwrite each other's files.
             */
            @Synchronized
            fun loadOrCreate(context: Context): DeviceIdentity {
                val dir = SpaceKeyStore.baseDir(context)
                val keyFile = File(dir, "device_identity.key")
                val pubFile = File(dir, "device_identity.pub")
                // Both files must exist. If only one is present, a new pair is generated and both
                // files are overwritten.
                if (keyFile.exists() && pubFile.exists()) {
                    val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(keyFile.readBytes()))
                    return DeviceIdentity(key, pubFile.readBytes())
                }
                val generator = KeyPairGenerator.getInstance("EC")
                generator.initialize(ECGenParameterSpec("secp256r1"), random)
                val pair = generator.generateKeyPair()
                val pub = x963(pair.public as ECPublicKey)
                // The public file is written before the private one, so an interruption between
                // the writes leaves no private key file, and the next call regenerates the pair.
                pubFile.writeBytes(pub)
                keyFile.writeBytes(pair.private.encoded)
                return DeviceIdentity(pair.private, pub)
            }

            /**
             * Produces 65 bytes: the 0x04 prefix, then 32-byte X and 32-byte Y coordinates.
             */
            private fun x963(key: ECPublicKey): ByteArray =
                byteArrayOf(4) + fixed32(key.w.affineX) + fixed32(key.w.affineY)

            private fun fixed32(n: BigInteger): ByteArray {
                val raw = n.toByteArray()
                // BigInteger.toByteArray is signed, so a coordinate with its top bit set comes
                // back as 33 bytes with a leading 0x00, and the last 32 bytes are kept. A shorter
                // value is left-padded with zeros. For example, 31 bytes get one zero byte in
                // front.
                return if (raw.size >= 32) raw.copyOfRange(raw.size - 32, raw.size) else ByteArray(32 - raw.size) + raw
            }
        }

        /** HKDF-SHA256 of the ECDH secret between this device and [otherPublicKeyX963]. */
        internal fun sharedKey(otherPublicKeyX963: ByteArray): ByteArray {
            val params = (privateKey as ECPrivateKey).params
            // Reads X from bytes 1–32 and Y from bytes 33–64, skipping the 0x04 prefix. The input
            // must be the 65-byte form that x963 produces.
            val point = ECPoint(
                BigInteger(1, otherPublicKeyX963.copyOfRange(1, 33)),
                BigInteger(1, otherPublicKeyX963.copyOfRange(33, 65)),
            )
            val other: PublicKey = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, params))
            val agreement = KeyAgreement.getInstance("ECDH")
            agreement.init(privateKey)
            agreement.doPhase(other, true)
            // ECDH gives the same secret from either side, so the sender and the recipient derive
            // identical keys. The fixed info string ties the derived key to this one use.
            return hkdfSha256(agreement.generateSecret(), "ThreadPool sibling SDK package".toByteArray(Charsets.UTF_8))
        }
    }

    /** Seals [keys] (spaceId → SDK) for the sibling device owning [recipientPublicKey]. */
    fun wrapSdkPackage(
        keys: Map<String, ByteArray>,
        recipientPublicKey: ByteArray,
        identity: DeviceIdentity,
    ): ByteArray = encryptPayload(encodeKeys(keys), identity.sharedKey(recipientPublicKey))

    /** Opens a package sealed for this device by the sibling owning [senderPublicKey]. */
    fun unwrapSdkPackage(
        wrapped: ByteArray,
        senderPublicKey: ByteArray,
        identity: DeviceIdentity,
    ): Map<String, ByteArray> = decodeKeys(decryptPayload(wrapped, identity.sharedKey(senderPublicKey)))

    /** A recovery code of 24 uppercase characters (Crockford base32, 120 bits). */
    fun generateRecoverySecret(): String =
        (1..24).map { RECOVERY_ALPHABET[random.nextInt(RECOVERY_ALPHABET.length)] }.joinToString("")

    /**
     * A new 16-byte salt belongs with each recovery wrap and must be kept to unwrap it later.
     */
    fun generateRecoverySalt(): ByteArray = ByteArray(16).also { random.nextBytes(it) }

    fun wrapSdksForRecovery(keys: Map<String, ByteArray>, secret: String, salt: ByteArray): ByteArray =
        encryptPayload(encodeKeys(keys), recoveryKey(secret, salt))

    fun unwrapSdksFromRecovery(wrapped: ByteArray, secret: String, salt: ByteArray): Map<String, ByteArray> =
        decodeKeys(decryptPayload(wrapped, recoveryKey(secret, salt)))

    // ==== internals ====

    private fun recoveryKey(secret: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(secret.toCharArray(), salt, PBKDF2_ITERATIONS, 256)
        // Returns the 32-byte derived key, the size AES-256 requires.
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }

    private fun hkdfSha256(secret: ByteArray, info: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
        // HKDF extract step: HMAC over the ECDH secret yields the pseudorandom key.
        val prk = mac.doFinal(secret)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        // HKDF expand step with a single block, T(1) = HMAC(PRK, info ‖ 0x01), which gives exactly
        // 32 bytes and so needs no further blocks.
        return mac.doFinal(info + byteArrayOf(1))
    }

    /** spaceId → SDK as a JSON object of Base64 strings. */
    private fun encodeKeys(keys: Map<String, ByteArray>): ByteArray {
        val obj = JSONObject()
        // NO_WRAP keeps each Base64 value on one line inside the JSON string. An empty map still
        // encrypts as "{}".
        for ((spaceId, sdk) in keys) obj.put(spaceId, Base64.encodeToString(sdk, Base64.NO_WRAP))
        return obj.toString().toByteArray(Charsets.UTF_8)
    }

    private fun decodeKeys(plain: ByteArray): Map<String, ByteArray> {
        val obj = JSONObject(String(plain, Charsets.UTF_8))
        // DEFAULT decoding also accepts the unwrapped Base64 that encodeKeys writes.
        return obj.keys().asSequence().associateWith { Base64.decode(obj.getString(it), Base64.DEFAULT) }
    }
}
