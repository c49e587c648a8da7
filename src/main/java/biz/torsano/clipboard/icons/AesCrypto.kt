package biz.torsano.clipboard.icons

import java.security.SecureRandom
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256 CBC encryption/decryption.
 *
 * Wire format: Base64( IV[16] + Ciphertext )
 * Key: Base64-encoded 32-byte key.
 */
object AesCrypto {
    /** Generate a random 256-bit AES key as a Base64 string. */
    fun generateKey(): String {
        // 32 random bytes give a 256-bit key, which selects AES-256 when passed to SecretKeySpec
        // in encrypt and decrypt.
        val keyBytes = ByteArray(32)
        SecureRandom().nextBytes(keyBytes)
        return Base64.getEncoder().encodeToString(keyBytes)
    }

    /**
     * A fresh 16-byte IV per call, matching the AES block size, so the same plaintext under the
     * same key encrypts differently each time.
     */
    private fun generateIv(): ByteArray {
        val iv = ByteArray(16)
        SecureRandom().nextBytes(iv)
        return iv
    }

    /** Encrypt [data] bytes with the given Base64 [key]. Returns a Base64 string of IV + ciphertext. */
    fun encrypt(data: ByteArray, key: String): String {
        try {
            val keyBytes = Base64.getDecoder().decode(key)
            val keySpec = SecretKeySpec(keyBytes, "AES")
            val iv = generateIv()
            val ivParameterSpec = IvParameterSpec(iv)

            // PKCS5 padding always adds 1 to 16 bytes, so a 20-byte input becomes 32 bytes of
            // ciphertext and an empty input becomes 16.
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec)
            val ciphertext = cipher.doFinal(data)

            // Combine IV + ciphertext
            val combined = ByteArray(iv.size + ciphertext.size)
            // The IV goes first, unencrypted, because decrypt reads it back from the first 16
            // bytes.
            System.arraycopy(iv, 0, combined, 0, iv.size)
            System.arraycopy(ciphertext, 0, combined, iv.size, ciphertext.size)

            return Base64.getEncoder().encodeToString(combined)
        } catch (e: Exception) {
            throw RuntimeException("Encryption failed: ${e.message}", e)
        }
    }

    /** Decrypt a Base64 string (IV + ciphertext) with the given Base64 [key]. Returns the plaintext bytes. */
    fun decrypt(data: String, key: String): ByteArray {
        try {
            val combined = Base64.getDecoder().decode(data)
            val iv = ByteArray(16)
            // Input shorter than 16 decoded bytes makes this size negative; the resulting
            // exception is wrapped below as a decryption failure.
            val ciphertext = ByteArray(combined.size - 16)

            System.arraycopy(combined, 0, iv, 0, 16)
            System.arraycopy(combined, 16, ciphertext, 0, ciphertext.size)

            // A wrong key or altered ciphertext usually fails in doFinal with a padding error, but
            // CBC has no integrity check, so some changes decrypt to garbage without error.
            val keyBytes = Base64.getDecoder().decode(key)
            val keySpec = SecretKeySpec(keyBytes, "AES")
            val ivParameterSpec = IvParameterSpec(iv)

            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec)

            return cipher.doFinal(ciphertext)
        } catch (e: Exception) {
            // Every failure, including bad Base64 and a wrong key length, surfaces as a
            // RuntimeException with the cause kept.
            throw RuntimeException("Decryption failed: ${e.message}", e)
        }
    }

    /** Encrypt a string with the given key. */
    fun encryptString(plaintext: String, key: String): String {
        return encrypt(plaintext.toByteArray(Charsets.UTF_8), key)
    }

    /** Decrypt an encrypted string with the given key. */
    fun decryptString(encrypted: String, key: String): String {
        // Bytes that are not valid UTF-8 are replaced rather than rejected.
        return String(decrypt(encrypted, key), Charsets.UTF_8)
    }
}
