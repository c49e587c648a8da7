/*
 * Exercises the scratch-pad notes end to end. Each test builds a CollaborationManager over a
 * database held by the test instance, then creates, edits, searches, deletes or imports notes
 * through it. Results are checked through the manager's own lookups, and through a separate
 * CheckpointStore that decodes the stored CRDT bytes on its own. Edits reach the database only
 * some time later, so awaitStored polls for the expected text. All background work shares one
 * scope, which stop cancels after each test.
 */
package biz.torsano.clipboard.notes

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import biz.torsano.clipboard.data.local.db.ClipboardDatabase
import biz.torsano.clipboard.data.local.repository.ScratchPadLocalSource
import biz.torsano.clipboard.data.mapper.RecordMapper
import biz.torsano.clipboard.data.repository.DocumentRepositoryImpl
import biz.torsano.clipboard.data.repository.PendingUpdateRepositoryImpl
import biz.torsano.clipboard.domain.model.AppSettings
import biz.torsano.clipboard.domain.model.Room
import biz.torsano.clipboard.domain.services.CheckpointStore
import biz.torsano.clipboard.domain.services.ClipboardCoordinator
import biz.torsano.clipboard.domain.services.CollaborationManager
import biz.torsano.clipboard.domain.services.CollaborationService
import biz.torsano.clipboard.domain.services.FileService
import biz.torsano.clipboard.domain.services.PendingUpdateService
import biz.torsano.clipboard.domain.services.PresenceSync
import biz.torsano.clipboard.domain.services.StartupSettingsService
import biz.torsano.clipboard.inMemorySettings
import biz.torsano.clipboard.domain.services.SubscriptionManager
import biz.torsano.clipboard.domain.services.TextDiffer
import biz.torsano.clipboard.domain.services.WebSocketProvider
import biz.torsano.clipboard.icons.RoomTokenProvider
import java.util.Properties
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient

/** The scratch-pad notes through CollaborationManager and the repository on a real in-memory SQLite database. */
class NotesTest {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others. The services
     * made by manager() that take a scope all receive this one, so cancelling it ends their work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * JUnit makes a new test instance for each test, so each test starts from an empty schema.
     * Both managers made within one test share this database, and the reopen check relies on that.
     */
    private val database = ClipboardDatabase(
        JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY, Properties(), ClipboardDatabase.Schema)
    )
    // No test reaches a server: the base URL points at a closed local port.
    private val baseUrl = "http://127.0.0.1:9"

    /**
     * Runs after every test so coroutines left by one test can't touch the next.
     */
    @AfterTest
    fun stop() = scope.cancel()

    private fun settings(): StartupSettingsService {
        // clientId 42 is why a created note reports creatorUserId "42".
        return inMemorySettings(scope, AppSettings(clientId = 42, jwtApiToken = "token"))
    }

    /** A manager joined as di/AppModule joins it, on this test's database. */
    private fun manager(): CollaborationManager {
        val settings = settings()
        // The presence id matches the settings' clientId.
        val presence = PresenceSync(42)
        // This store and the presence object are passed to both CollaborationManager and
        // CollaborationService, so both see the same open document.
        val documents = CheckpointStore(TextDiffer(), presence, scope)
        // The same token provider goes to the manager and the collaboration service.
        val tokens = RoomTokenProvider(baseUrl, settings)
        // One HTTP client serves both the WebSocket provider and the subscription manager.
        val http = OkHttpClient()
        return CollaborationManager(
            DocumentRepositoryImpl(ScratchPadLocalSource(database, RecordMapper())),
            tokens,
            documents,
            settings,
            ClipboardCoordinator(PendingUpdateService(PendingUpdateRepositoryImpl(database), scope), scope),
            presence,
            FileService(),
            CollaborationService(tokens, presence, settings, documents, scope, "ws://127.0.0.1:9/yjsws", baseUrl, WebSocketProvider(http, scope, settings)),
            scope,
            SubscriptionManager(settings, baseUrl, http),
            baseUrl,
        )
    }

    /**
     * Re-reads the note every 20 ms until its stored content equals text, then returns that row.
     * After 5 s, withTimeout throws and fails the test.
     */
    private suspend fun CollaborationManager.awaitStored(id: String, text: String): Room = withTimeout(5000) {
        while (findItemById(id)?.content != text) delay(20)
        findItemById(id)!!
    }

    @Test
    fun `create puts a new local note first with its text in the CRDT state`(): Unit = runBlocking {
        val manager = manager()
        manager.createItem("Older", "first")
        // The short pause keeps the two creations apart, so listing order shows which note came
        // later.
        delay(5)
        val note = manager.createItem("New Note", "hello")

        val listed = manager.listItems(0, 20)
        // Both lists must have the same length, so this also proves exactly two notes are listed,
        // with the new one at index 0.
        assertEquals(listOf(note.id, listed[1].id), listed.map { it.id })
        assertEquals("42", note.creatorUserId)
        assertTrue(note.collaborationKey.isNotEmpty())
        assertFalse(note.isCollaborationEnabled)
        // A second store with a different presence id decodes the listed bytes. This shows the
        // text lives in the CRDT state itself.
        assertEquals("hello", CheckpointStore(TextDiffer(), PresenceSync(1), scope).extractContent(listed[0].crdtState))
    }

    @Test
    fun `an edit is saved with the full document state and a reopened manager shows it`(): Unit = runBlocking {
        val manager = manager()
        val note = manager.createItem("New Note", "hello")
        manager.selectItem(note)
        // In each call, the number is the index just past the newly typed text: 11 is the end of
        // "hello world", and 12 is after "hello brave ".
        manager.applyLocalUpdate("hello world", 11, note.id)
        manager.applyLocalUpdate("hello brave world", 12, note.id)
        // Reads from the database only after the row has caught up with the last edit.
        val stored = manager.awaitStored(note.id, "hello brave world")

        // The stored bytes alone rebuild the whole text, so they are the full state, not the last increment.
        val fresh = CheckpointStore(TextDiffer(), PresenceSync(2), scope)
        assertEquals("hello brave world", fresh.extractContent(stored.crdtState))

        // Reopen: a new manager on the same database opens the note with the text last typed.
        val reopened = manager()
        val first = reopened.listItems(0, 20).first()
        assertEquals("hello brave world", first.content) // the editor starts from this text
        reopened.selectItem(first)
        // Selecting the reloaded note rebuilds the live document from the stored state. The
        // snapshot's second element holds the text.
        assertEquals("hello brave world", reopened.documentService.getSnapshot().second)
        // Editing after the reload must still persist, so the rebuilt state accepts further
        // increments. Here 16 is the index after "hello brave new ".
        reopened.applyLocalUpdate("hello brave new world", 16, first.id)
        reopened.awaitStored(first.id, "hello brave new world")
    }

    @Test
    fun `search matches note text and an empty query lists all`(): Unit = runBlocking {
        val manager = manager()
        manager.createItem("New Note", "shopping list: milk")
        manager.createItem("New Note", "meeting notes")

        // "MILK" finds "milk", so matching ignores case.
        assertEquals(listOf("shopping list: milk"), manager.queryItems("MILK", 0, 20).map { it.content })
        assertEquals(2, manager.queryItems("", 0, 20).size)
    }

    @Test
    fun `delete removes a note but refuses an imported one`(): Unit = runBlocking {
        val manager = manager()
        val note = manager.createItem("New Note", "bye")
        manager.selectItem(note)
        assertTrue(manager.removeRoom(note.id))
        // After deletion the note is gone from storage, and the open note is cleared too.
        assertNull(manager.findItemById(note.id))
        assertNull(manager.currentItem)

        // The join link carries the room id, token, key, creator and title as query parameters.
        val link = "$baseUrl/join?roomId=shared-1&token=viewer-token&key=a2V5&creatorUserId=7&title=Shared"
        // The `!!` fails the test if the link can't be parsed.
        val imported = manager.importRoom(manager.parseQueryParams(link)!!)
        assertTrue(imported.isImported)
        // Removal of an imported room returns false, and its row stays in place.
        assertFalse(manager.removeRoom(imported.id))
        assertEquals(imported.id, manager.findItemById(imported.id)?.id)
    }

    @Test
    fun `read-only toggles on the open note and is stored`(): Unit = runBlocking {
        val manager = manager()
        val note = manager.createItem("New Note", "text")
        manager.selectItem(note)

        // Both toggles return true, so the return value reports success rather than the new flag.
        // The stored flag is read back each time instead.
        assertTrue(manager.toggleReadOnly())
        assertTrue(manager.findItemById(note.id)!!.isReadOnly)
        assertTrue(manager.toggleReadOnly())
        assertFalse(manager.findItemById(note.id)!!.isReadOnly)
    }
}
