/*
 * Stores password-protected safes and their encrypted items in the database, and tracks which
 * safes are unlocked in memory. createSafe saves a salted SHA-256 hash of the password. unlockSafe
 * checks that hash, derives a 32-byte key from the same password and salt, and keeps the key in a
 * SafeSession. The item methods get that key through getSessionKey, serialize SafeItemData to JSON
 * and pass it with the Base64 form of the key to AesCrypto. Two coroutines start at construction:
 * one loads existing safes into the safes flow, the other removes expired sessions every minute.
 */
package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.data.local.db.ClipboardDatabase
import biz.torsano.clipboard.domain.model.ItemType
import biz.torsano.clipboard.domain.model.Safe
import biz.torsano.clipboard.domain.model.SafeItem
import biz.torsano.clipboard.domain.model.SafeItemData
import biz.torsano.clipboard.icons.AesCrypto
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.ZonedDateTime
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ClipboardSafeService(
    private val database: ClipboardDatabase
) {
    
    /**
     * Safes keyed by id. loadSafes and createSafe fill this map and deleteSafe trims it; it never
     * holds a password hash or salt.
     */
    private val _safes = MutableStateFlow<Map<String, Safe>>(emptyMap())
    val safes: StateFlow<Map<String, Safe>> = _safes.asStateFlow()
    
    /**
     * Unlocked sessions keyed by safe id. An entry lasts from unlockSafe until lockSafe or
     * deleteSafe is called, or until an expired session is dropped by getSessionKey or the minute
     * sweep. Keys exist only here and are never written to the database.
     */
    private val _sessions = MutableStateFlow<Map<String, SafeSession>>(emptyMap())
    val safeStatuses: StateFlow<Map<String, SafeSession>> = _sessions.asStateFlow()
    
    /**
     * ignoreUnknownKeys lets stored JSON that has fields SafeItemData does not declare still
     * decode instead of throwing.
     */
    private val json = Json { ignoreUnknownKeys = true }
    
    /**
     * Nothing in this class cancels this scope, so the expiry loop keeps running for as long as
     * the service's process does.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    
    init {
        startExpiryTimer()
        loadSafes()
    }
    
    suspend fun createSafe(
        name: String,
        description: String,
        password: String,
        iconColor: String,
        timeoutMinutes: Int
    ): Result<Safe> {
        return try {
            // Every row is read and names are compared in memory by exact, case-sensitive
            // equality, so "Work" and "work" can both exist.
            val exists = database.safeDatabaseQueries.getAllSafes().executeAsList()
                .any { it.name == name }
            
            if (exists) {
                return Result.failure(IllegalArgumentException("A safe with this name already exists"))
            }
            
            val id = UUID.randomUUID().toString()
            // 16 random bytes become 32 hex characters; the salt is stored next to the hash so
            // unlockSafe can recompute both the hash and the key.
            val salt = generateSalt()
            val hash = hashPassword(password, salt)
            val createdAt = ZonedDateTime.now().toInstant().toEpochMilli()
            
            database.safeDatabaseQueries.insertSafe(
                id = id,
                name = name,
                description = description,
                created_at = createdAt,
                last_modified = createdAt,
                timeout_minutes = timeoutMinutes.toLong(),
                icon_color = iconColor,
                password_hash = hash,
                salt = salt
            )
            
            val safe = Safe(
                id = id,
                name = name,
                description = description,
                iconColor = iconColor,
                timeoutMinutes = timeoutMinutes
            )
            
            // Copying and then assigning a whole new map is what makes the safes flow emit the
            // added safe to its collectors.
            val currentSafes = _safes.value.toMutableMap()
            currentSafes[id] = safe
            _safes.value = currentSafes
            
            Result.success(safe)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Because ByteArray compares by reference in a data class, two sessions are equal only if they
     * share the same key array instance.
     */
    data class SafeSession(
        val safeId: String,
        val encryptionKey: ByteArray,
        val sessionStartTime: ZonedDateTime,
        val timeoutMinutes: Int
    ) {
        val isExpired: Boolean
            get() {
                // -1 means the session never expires. Any other value counts minutes from unlock:
                // with a 15-minute timeout started at 10:00, isExpired turns true just after
                // 10:15, and a value of 0 expires almost at once.
                if (timeoutMinutes == -1) return false
                val timeoutThreshold = sessionStartTime.plusMinutes(timeoutMinutes.toLong())
                return ZonedDateTime.now().isAfter(timeoutThreshold)
            }
    }

    suspend fun unlockSafe(safeId: String, password: String): Result<Unit> {
        return try {
            val safeRow = database.safeDatabaseQueries.getSafeById(safeId).executeAsOneOrNull()
                ?: return Result.failure(IllegalArgumentException("Safe not found"))
            
            // The stored hash is never reversed; SHA-256 over password plus stored salt is
            // recomputed and compared with it as a hex string.
            val expectedHash = hashPassword(password, safeRow.salt)
            if (expectedHash != safeRow.password_hash) {
                return Result.failure(SecurityException("Invalid password"))
            }
            
            // The fixed suffix makes the key differ from the stored hash, yet every correct unlock
            // reproduces the same key, so items written in earlier sessions still decrypt.
            val encryptionKey = deriveEncryptionKey(password, safeRow.salt)
            
            val session = SafeSession(
                safeId = safeId,
                encryptionKey = encryptionKey,
                sessionStartTime = ZonedDateTime.now(),
                timeoutMinutes = safeRow.timeout_minutes.toInt()
            )
            
            // Unlocking a safe that is already open replaces its session, which restarts the
            // timeout clock.
            _sessions.update { it + (safeId to session) }
            
            // The session is already stored at this point, so if this write throws, the call
            // returns a failure while the safe stays unlocked.
            database.safeDatabaseQueries.updateSafeAccess(
                last_accessed = ZonedDateTime.now().toInstant().toEpochMilli(),
                id = safeId
            )
            
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Removing an id that has no session leaves the map unchanged, so repeated locking is
     * harmless.
     */
    fun lockSafe(safeId: String) {
        _sessions.update { it - safeId }
    }
    
    /**
     * Expiry is checked here as well as by the minute sweep, so no key is returned after its
     * timeout, even between two sweeps.
     */
    fun getSessionKey(safeId: String): ByteArray? {
        val session = _sessions.value[safeId] ?: return null
        if (session.isExpired) {
            lockSafe(safeId)
            return null
        }
        return session.encryptionKey
    }
    
    suspend fun addSafeItem(
        safeId: String,
        title: String,
        itemType: ItemType,
        data: SafeItemData
    ): Result<SafeItem> {
        return try {
            val key = getSessionKey(safeId) ?: return Result.failure(
                SecurityException("Safe is locked")
            )
            
            val itemId = UUID.randomUUID().toString()
            // The whole SafeItemData is encrypted as a single JSON string, while title and type
            // are stored in plain columns.
            val jsonData = json.encodeToString(SafeItemData.serializer(), data)
            // The cipher takes the session key as a Base64 string
            val keyBase64 = Base64.getEncoder().encodeToString(key)
            val encryptedData = AesCrypto.encryptString(jsonData, keyBase64)
            val timestamp = ZonedDateTime.now().toInstant().toEpochMilli()
            
            // A new item starts as not favorite, with created_at equal to modified_at.
            database.safeDatabaseQueries.insertSafeItem(
                id = itemId,
                safe_id = safeId,
                title = title,
                item_type = itemType.name,
                encrypted_data = encryptedData,
                created_at = timestamp,
                modified_at = timestamp,
                is_favorite = 0
            )
            
            // The result carries the caller's own data object, not a copy decrypted from the
            // stored row.
            Result.success(
                SafeItem(
                    id = itemId,
                    safeId = safeId,
                    title = title,
                    type = itemType,
                    data = data
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    suspend fun getSafeItems(safeId: String): Result<List<SafeItem>> {
        return try {
            val key = getSessionKey(safeId) ?: return Result.failure(
                SecurityException("Safe is locked")
            )
            
            // The same Base64 key string is used for every row of this safe.
            val items = database.safeDatabaseQueries.getSafeItems(safeId).executeAsList()
            val keyBase64 = Base64.getEncoder().encodeToString(key)
            // Items that fail to decrypt or parse are skipped
            val safeItems = items.mapNotNull { row ->
                try {
                    val decryptedData = AesCrypto.decryptString(row.encrypted_data, keyBase64)
                    val data = json.decodeFromString(SafeItemData.serializer(), decryptedData)
                    
                    // ItemType.valueOf throws for a stored type name that has no matching
                    // constant, so such a row is dropped just like one that fails to decrypt.
                    SafeItem(
                        id = row.id,
                        safeId = row.safe_id,
                        title = row.title,
                        type = ItemType.valueOf(row.item_type),
                        data = data
                    )
                } catch (e: Exception) {
                    null
                }
            }
            
            // The list can be shorter than the number of rows, or empty, and the result is still a
            // success.
            Result.success(safeItems)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    suspend fun updateSafeItem(
        itemId: String,
        title: String,
        data: SafeItemData
    ): Result<Unit> {
        return try {
            // The item's stored safe_id decides which session key is needed, so callers pass only
            // the item id.
            val itemRow = database.safeDatabaseQueries.getSafeItemById(itemId).executeAsOneOrNull()
                ?: return Result.failure(IllegalArgumentException("Item not found"))
            
            val key = getSessionKey(itemRow.safe_id) ?: return Result.failure(
                SecurityException("Safe is locked")
            )
            
            val jsonData = json.encodeToString(SafeItemData.serializer(), data)
            val keyBase64 = Base64.getEncoder().encodeToString(key)
            val encryptedData = AesCrypto.encryptString(jsonData, keyBase64)
            
            // Item type and created_at stay as stored; only title, ciphertext and modified_at are
            // rewritten.
            database.safeDatabaseQueries.updateSafeItem(
                title = title,
                encrypted_data = encryptedData,
                modified_at = ZonedDateTime.now().toInstant().toEpochMilli(),
                id = itemId
            )
            
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * No session key is looked up here; the row is removed whether or not its safe is unlocked.
     */
    suspend fun deleteSafeItem(itemId: String): Result<Unit> {
        return try {
            database.safeDatabaseQueries.deleteSafeItem(itemId)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Deletes the safe row; its items go with it through ON DELETE CASCADE. Its session ends too.
     */
    fun deleteSafe(safeId: String) {
        database.safeDatabaseQueries.deleteSafe(safeId)
        lockSafe(safeId)
        _safes.value = _safes.value - safeId
    }

    private fun loadSafes() {
        scope.launch {
            try {
                val safeRows = database.safeDatabaseQueries.getAllSafes().executeAsList()
                // Each row becomes a Safe with no hash or salt. In the merge below, the right-hand
                // map wins, so entries already in the flow override loaded rows that have the same
                // id.
                val safeMap = safeRows.associate { row ->
                    row.id to Safe(
                        id = row.id,
                        name = row.name,
                        description = row.description,
                        iconColor = row.icon_color,
                        timeoutMinutes = row.timeout_minutes.toInt()
                    )
                }
                // Safes created while this load ran are kept.
                _safes.value = safeMap + _safes.value
            } catch (e: Exception) {
                // Safes stay empty if loading fails
            }
        }
    }
    
    private fun startExpiryTimer() {
        scope.launch {
            while (true) {
                // A session can stay in the map up to about a minute past its timeout, but
                // getSessionKey refuses it in the meantime.
                delay(60_000) // Check every minute
                removeExpiredSessions()
            }
        }
    }
    
    private fun removeExpiredSessions() {
        _sessions.update { sessions ->
            val currentSessions = sessions.toMutableMap()
            // isExpired reads the clock separately for each entry, so entries close to their
            // threshold are judged at slightly different moments.
            val expiredSafeIds = currentSessions.filter { it.value.isExpired }.keys
            
            expiredSafeIds.forEach { safeId ->
                currentSessions.remove(safeId)
            }
            
            // When nothing expired, the original map is returned so that no copy is stored.
            if (expiredSafeIds.isNotEmpty()) {
                currentSessions
            } else {
                sessions
            }
        }
    }
    
    private fun generateSalt(): String {
        val salt = ByteArray(16)
        SecureRandom().nextBytes(salt)
        // The formatter treats a Byte as unsigned 8-bit, so a negative byte such as -1 prints as
        // "ff" and each byte always gives two digits.
        return salt.joinToString("") { byte -> "%02x".format(byte) }
    }
    
    private fun hashPassword(password: String, salt: String): String {
        // Kotlin's toByteArray defaults to UTF-8, so the hash of a non-ASCII password is the same
        // on every platform.
        val input = (password + salt).toByteArray()
        val hash = MessageDigest.getInstance("SHA-256").digest(input)
        // The 32-byte digest gives 64 lowercase hex characters, which is the form compared in
        // unlockSafe.
        return hash.joinToString("") { byte -> "%02x".format(byte) }
    }
    
    private fun deriveEncryptionKey(password: String, salt: String): ByteArray {
        val input = (password + salt + "encryption").toByteArray()
        // The 32 raw bytes fit a 256-bit AES key. They live only in the session and reach
        // AesCrypto as Base64.
        return MessageDigest.getInstance("SHA-256").digest(input)
    }
}
