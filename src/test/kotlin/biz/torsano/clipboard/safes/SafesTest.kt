/*
 * Drives ClipboardSafeService against a SQLite file created through
 * ServiceFactory.createSqlDriver, in a fresh temporary directory. The helpers wrap the service's
 * suspend calls in runBlocking. newSafe and add unwrap their Result and fail the test on error,
 * while unlock and items return the Result for checking. Every safe is created with one password,
 * and item reads or writes work only while the safe is unlocked. The checks combine the service's
 * returned Results, its safes and safeStatuses maps, and raw rows from safeDatabaseQueries.
 */
package biz.torsano.clipboard.safes

import biz.torsano.clipboard.data.local.db.ClipboardDatabase
import biz.torsano.clipboard.di.ServiceFactory
import biz.torsano.clipboard.domain.model.BankAccountData
import biz.torsano.clipboard.domain.model.CreditCardData
import biz.torsano.clipboard.domain.model.DocumentData
import biz.torsano.clipboard.domain.model.IdentityData
import biz.torsano.clipboard.domain.model.ItemType
import biz.torsano.clipboard.domain.model.PasswordData
import biz.torsano.clipboard.domain.model.SafeItemData
import biz.torsano.clipboard.domain.model.SecureNoteData
import biz.torsano.clipboard.domain.services.ClipboardSafeService
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The Safes tab through ClipboardSafeService on a real SQLite file made as the program makes it. */
class SafesTest {
    /**
     * Each test instance gets its own temporary directory, so no test sees another's safes.
     */
    private val db: ClipboardDatabase = ClipboardDatabase(
        ServiceFactory.createSqlDriver(
            "jdbc:sqlite:" + File(Files.createTempDirectory("safes-test").toFile(), "test.db").absolutePath
        )
    )
    /**
     * The service and the raw queries share one database, so rows written by the service can be
     * inspected directly.
     */
    private val service = ClipboardSafeService(db)

    private fun newSafe(name: String = "Bank", timeoutMinutes: Int = 15): String = runBlocking {
        // Returns the new safe's id. getOrThrow turns a failed creation into a test failure.
        service.createSafe(name, "desc", "s3cret!", "#4CAF50", timeoutMinutes).getOrThrow().id
    }

    /**
     * Returns the Result unchanged, so callers can assert on failure.
     */
    private fun unlock(id: String, password: String = "s3cret!") = runBlocking { service.unlockSafe(id, password) }

    private fun items(id: String) = runBlocking { service.getSafeItems(id) }

    private fun add(id: String, title: String, type: ItemType, data: SafeItemData) =
        runBlocking { service.addSafeItem(id, title, type, data).getOrThrow() }

    @Test
    fun createStoresSafeWithColourAndMinutesAndRefusesSameName() {
        val id = newSafe(timeoutMinutes = 30)
        val row = db.safeDatabaseQueries.getSafeById(id).executeAsOne()
        assertEquals("Bank", row.name)
        assertEquals("#4CAF50", row.icon_color)
        // The timeout is stored as a Long column.
        assertEquals(30L, row.timeout_minutes)
        assertTrue(service.safes.value.containsKey(id))
        // A second safe named "Bank" is refused even with a different password and colour.
        assertTrue(runBlocking { service.createSafe("Bank", "", "x", "#2196F3", 15) }.isFailure)
    }

    @Test
    fun unlockNeedsTheRightPassword() {
        val id = newSafe()
        assertTrue(unlock(id, "wrong").isFailure)
        // A failed unlock adds no status entry, and items stay unreadable.
        assertFalse(service.safeStatuses.value.containsKey(id))
        assertTrue(items(id).isFailure)
        assertTrue(unlock(id).isSuccess)
        assertTrue(service.safeStatuses.value.containsKey(id))
    }

    @Test
    fun itemsOfEachTypeReadBack() {
        val id = newSafe()
        unlock(id)
        val data = mapOf(
            ItemType.PASSWORD to PasswordData("ann", "pw", "https://a.example", "n"),
            ItemType.SECURE_NOTE to SecureNoteData("note"),
            ItemType.CREDIT_CARD to CreditCardData("Ann", "4111", "03", "2029", "123", "n"),
            ItemType.IDENTITY to IdentityData("Ann", "Lee", "a@b.c", "555", "Street 1", "n"),
            ItemType.BANK_ACCOUNT to BankAccountData("Ann", "12345", "021", "Bank", "Checking", "n"),
            ItemType.DOCUMENT to DocumentData("text", "a.txt", "n"),
        )
        // Each item is titled with its type's name.
        data.forEach { (type, d) -> add(id, type.name, type, d) }
        val read = items(id).getOrThrow().associate { it.type to it.data }
        // Map equality checks that every type's data round-trips exactly.
        assertEquals(data, read)
    }

    @Test
    fun itemReadsBackAfterLockAndUnlockButNotWithWrongPassword() {
        val id = newSafe()
        unlock(id)
        add(id, "Mail", ItemType.PASSWORD, PasswordData("ann", "pw"))
        // Locking removes access: items fail until a correct unlock.
        service.lockSafe(id)
        assertTrue(items(id).isFailure)
        // A wrong password after locking must not reopen the safe.
        assertTrue(unlock(id, "wrong").isFailure)
        assertTrue(items(id).isFailure)
        unlock(id)
        assertEquals(PasswordData("ann", "pw"), items(id).getOrThrow().single().data)
    }

    @Test
    fun editIsSavedEncrypted() {
        val id = newSafe()
        unlock(id)
        val item = add(id, "Mail", ItemType.PASSWORD, PasswordData("ann", "old"))
        assertTrue(runBlocking { service.updateSafeItem(item.id, "Mail 2", PasswordData("ann", "NewSecret42")) }.isSuccess)
        val row = db.safeDatabaseQueries.getSafeItemById(item.id).executeAsOne()
        assertEquals("Mail 2", row.title)
        // The raw column must not contain the new password as plain text.
        assertFalse(row.encrypted_data.contains("NewSecret42"))
        val read = items(id).getOrThrow().single()
        assertEquals("Mail 2", read.title)
        assertEquals(PasswordData("ann", "NewSecret42"), read.data)
    }

    @Test
    fun deleteItem() {
        val id = newSafe()
        unlock(id)
        val keep = add(id, "Keep", ItemType.SECURE_NOTE, SecureNoteData("a"))
        val gone = add(id, "Gone", ItemType.SECURE_NOTE, SecureNoteData("b"))
        assertTrue(runBlocking { service.deleteSafeItem(gone.id) }.isSuccess)
        // Only the kept item remains, in a list of one.
        assertEquals(listOf(keep.id), items(id).getOrThrow().map { it.id })
    }

    @Test
    fun expiredSessionLocksTheSafe() {
        // A zero-minute timeout lets the session expire almost at once. The 20 ms sleep makes sure
        // time has passed before the next call.
        val id = newSafe(timeoutMinutes = 0)
        unlock(id)
        Thread.sleep(20)
        assertTrue(runBlocking { service.addSafeItem(id, "x", ItemType.SECURE_NOTE, SecureNoteData("x")) }.isFailure)
        // The expired session's status entry is removed when the failed add notices it.
        assertFalse(service.safeStatuses.value.containsKey(id))
    }

    @Test
    fun deleteSafeRemovesItsItems() {
        val id = newSafe()
        val other = newSafe("Other")
        unlock(id)
        add(id, "A", ItemType.SECURE_NOTE, SecureNoteData("a"))
        add(id, "B", ItemType.SECURE_NOTE, SecureNoteData("b"))
        // Deleting the safe removes its row, all its items and both map entries. The second safe
        // is left untouched.
        service.deleteSafe(id)
        assertNull(db.safeDatabaseQueries.getSafeById(id).executeAsOneOrNull())
        assertEquals(0L, db.safeDatabaseQueries.countSafeItems(id).executeAsOne())
        assertFalse(service.safes.value.containsKey(id))
        assertFalse(service.safeStatuses.value.containsKey(id))
        assertTrue(service.safes.value.containsKey(other))
    }
}
