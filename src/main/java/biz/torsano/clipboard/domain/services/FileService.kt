/*
 * Encrypts byte arrays with AES-GCM under a password-derived key and wraps the result in a JSON
 * envelope, then reverses that. encrypt draws a fresh IV and salt, derives the key through
 * deriveKey, and stores IV, ciphertext and salt as Base64 text beside filename and type in UTF-8
 * JSON. decrypt parses the envelope and feeds its IV and salt back into the same derivation.
 * getFileName reads only the envelope, so it needs no password. All three run on Dispatchers.IO,
 * and encrypt and decrypt rethrow any failure as a plain Exception that keeps the cause.
 */
package biz.torsano.clipboard.domain.services

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.text.Charsets

class FileService {
    /**
     * Leaving out defaults drops a null salt from the JSON, and ignoring unknown keys lets
     * envelopes with extra fields still decode.
     */
    private val format = Json {
        encodeDefaults = false
        ignoreUnknownKeys = true
    }
    /**
     * keyLength also sets the GCM tag length: 256 / 2 = 128 bits.
     */
    private val iterations = 100000
    private val keyLength = 256

    suspend fun encrypt(
        data: ByteArray,
        filename: String,
        fileType: String,
        password: String
    ): ByteArray = withContext(Dispatchers.IO) {
        try {
            // A 12-byte random IV is drawn on every call.
            val iv = ByteArray(12)
            SecureRandom().nextBytes(iv)
            // 16 random bytes become a 24-character Base64 string, which deriveKey decodes again.
            val salt = Base64.getEncoder().encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) })
            val key = deriveKey(password, salt)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val spec = GCMParameterSpec(keyLength / 2, iv)
            cipher.init(Cipher.ENCRYPT_MODE, key, spec)

            // doFinal returns the ciphertext with the 16-byte authentication tag appended.
            val encrypted = cipher.doFinal(data)
            val file = EncryptedFile(
                Base64.getEncoder().encodeToString(iv),
                Base64.getEncoder().encodeToString(encrypted),
                filename,
                fileType,
                salt
            )
            return@withContext format.encodeToString(EncryptedFile.serializer(), file)
                .toByteArray(Charsets.UTF_8)
        } catch (e: Exception) {
            throw Exception("Failed to encrypt file: ${e.message}", e)
        }
    }

    suspend fun decrypt(encryptedData: ByteArray, password: String): ByteArray =
        withContext(Dispatchers.IO) {
            try {
                val jsonString = String(encryptedData, Charsets.UTF_8)
                val file = format.decodeFromString(EncryptedFile.serializer(), jsonString)
                val iv = Base64.getDecoder().decode(file.iv)
                val ciphertext = Base64.getDecoder().decode(file.data)
                val key = deriveKey(password, file.salt)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                val spec = GCMParameterSpec(keyLength / 2, iv)
                cipher.init(Cipher.DECRYPT_MODE, key, spec)

                // A wrong password or altered data fails the tag check here with
                // AEADBadTagException, which the catch wraps.
                return@withContext cipher.doFinal(ciphertext)
            } catch (e: Exception) {
                throw Exception("Failed to decrypt file: ${e.message}", e)
            }
        }

    suspend fun getFileName(encryptedData: ByteArray): String = withContext(Dispatchers.IO) {
        try {
            val jsonString = String(encryptedData, Charsets.UTF_8)
            return@withContext format.decodeFromString(EncryptedFile.serializer(), jsonString).filename
        } catch (e: Exception) {
            // Any decode failure, including input that is not JSON, gives this placeholder instead
            // of an exception.
            return@withContext "unknown_file"
        }
    }

    @Throws(Exception::class)
    private fun deriveKey(password: String, fileSalt: String?): SecretKey {
        // Each file carries its own random salt; a file written without one was keyed with this fixed salt.
        val salt = fileSalt?.let { Base64.getDecoder().decode(it) } ?: "file-encryption-salt".toByteArray(Charsets.UTF_8)
        // 100000 PBKDF2 iterations with HMAC-SHA256 yield 32 key bytes, used directly as the
        // AES-256 key.
        val spec = PBEKeySpec(password.toCharArray(), salt, iterations, keyLength)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val keyBytes = factory.generateSecret(spec).encoded
        return SecretKeySpec(keyBytes, "AES")
    }

    /**
     * salt defaults to null, so envelopes without the field still decode.
     */
    @Serializable
    data class EncryptedFile(
        val iv: String,
        val data: String,
        val filename: String,
        val type: String,
        val salt: String? = null
    )
}
