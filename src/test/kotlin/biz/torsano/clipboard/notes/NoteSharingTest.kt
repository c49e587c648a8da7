/*
 * Runs two full copies of the note-sharing stack against one SyncServer and checks what each copy
 * sees. copy wires a CollaborationManager from its own database, settings, PresenceSync,
 * CheckpointStore and RoomTokenProvider. All copies launch into the same scope and talk to the
 * server's HTTP and WebSocket ports. Each test follows the user's steps: create and select a note,
 * toggleCollaboration to share it and wait for CONNECTED. It then imports the share link into a
 * second copy and calls reconnectItem there. Sync is asynchronous, so results are awaited by
 * polling findItemById or waiting on flows inside withTimeout.
 */
package biz.torsano.clipboard.notes

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import biz.torsano.clipboard.data.local.db.ClipboardDatabase
import biz.torsano.clipboard.data.local.repository.ScratchPadLocalSource
import biz.torsano.clipboard.data.mapper.RecordMapper
import biz.torsano.clipboard.data.repository.DocumentRepositoryImpl
import biz.torsano.clipboard.data.repository.PendingUpdateRepositoryImpl
import biz.torsano.clipboard.domain.model.AppSettings
import biz.torsano.clipboard.domain.model.ConnectionState
import biz.torsano.clipboard.domain.model.Role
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
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import syncserver.SyncServer

/** Sharing a note between two copies of the program (two databases, two client ids) through the stand-in sync server. */
class NoteSharingTest {
    /**
     * One server per test instance; its HTTP and WebSocket ports are read back after start.
     */
    private val server = SyncServer(0, 0).also { it.start() }
    private val baseUrl = "http://127.0.0.1:${server.httpPort}"
    private val wsUrl = "ws://127.0.0.1:${server.wsPort}/yjsws"
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the other copies' work; the
     * whole scope is cancelled after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @AfterTest
    fun stop() {
        scope.cancel()
        // Wrapped because one test already stops the server itself.
        runCatching { server.stop() }
    }

    private fun settings(clientId: Int): StartupSettingsService {
        return inMemorySettings(scope, AppSettings(clientId = clientId))
    }

    /** One copy of the program: its own database and client id, joined as di/AppModule joins it. */
    private fun copy(clientId: Int): CollaborationManager {
        // Each copy has its own in-memory database, so the two copies share state only through the
        // server.
        val database = ClipboardDatabase(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY, Properties(), ClipboardDatabase.Schema))
        val settings = settings(clientId)
        val presence = PresenceSync(clientId)
        val documents = CheckpointStore(TextDiffer(), presence, scope)
        val tokens = RoomTokenProvider(baseUrl, settings)
        // One HTTP client per copy, shared by its WebSocket provider and subscription manager.
        val http = OkHttpClient()
        return CollaborationManager(
            DocumentRepositoryImpl(ScratchPadLocalSource(database, RecordMapper())),
            tokens,
            documents,
            settings,
            ClipboardCoordinator(PendingUpdateService(PendingUpdateRepositoryImpl(database), scope), scope),
            presence,
            FileService(),
            CollaborationService(tokens, presence, settings, documents, scope, wsUrl, baseUrl, WebSocketProvider(http, scope, settings)),
            scope,
            SubscriptionManager(settings, baseUrl, http),
            baseUrl,
        )
    }

    @Test
    fun `opening another note while sharing starts keeps the first note's text`(): Unit = runBlocking {
        val owner = copy(1)
        val first = owner.createItem("First", "text of the first note")
        val second = owner.createItem("Second", "text of the second note")
        owner.selectItem(first)
        assertTrue(owner.toggleCollaboration(first))
        owner.selectItem(second)
        // A fixed wait lets the sharing work started by toggleCollaboration run after the switch
        // to the second note; the first note's text must not be replaced.
        delay(3_000)
        assertEquals("text of the first note", owner.findItemById(first.id)?.content)
    }

    @Test
    fun `a shared note is imported by link and live edits reach the other copy`(): Unit = runBlocking {
        val owner = copy(1)
        val note = owner.createItem("New Note", "shared text")
        owner.selectItem(note)
        assertTrue(owner.toggleCollaboration(note))
        // Sharing counts as done once the connection is CONNECTED and the stored note has
        // isCollaborationEnabled set.
        withTimeout(15_000) {
            owner.connectionState.first { it == ConnectionState.CONNECTED }
            while (owner.findItemById(note.id)?.isCollaborationEnabled != true) delay(20)
        }

        val viewer = copy(2)
        val link = owner.getShareableLink()!!
        // The link is parsed back into query parameters, and importing them creates a local note
        // with VIEWER rights in the second copy.
        val imported = viewer.importRoom(viewer.parseQueryParams(link)!!)
        assertEquals(Role.VIEWER, imported.tokenType)
        viewer.selectItem(imported)
        // reconnectItem is what this test uses to join the room after import; the content is then
        // polled until the owner's text arrives.
        viewer.reconnectItem(imported)
        withTimeout(15_000) {
            while (viewer.findItemById(note.id)?.content != "shared text") delay(50)
            // Presence: each copy counts the other's caret and itself
            owner.peerCount.first { it == 2 }
            viewer.peerCount.first { it == 2 }
        }

        // 19 is the length of "shared text, edited", so the caret sits at the end.
        owner.applyLocalUpdate("shared text, edited", 19, note.id)
        withTimeout(15_000) {
            while (viewer.findItemById(note.id)?.content != "shared text, edited") delay(50)
        }

        // An edit made while disconnected arrives after the reconnect.
        owner.disconnect()
        // Made after the disconnect, so the local note must still take the edit; 12 is the end of
        // "offline edit".
        owner.applyLocalUpdate("offline edit", 12, note.id)
        withTimeout(15_000) { while (owner.findItemById(note.id)?.content != "offline edit") delay(20) }
        // Reconnecting with the stored note must carry the offline edit to the viewer.
        owner.reconnectItem(owner.findItemById(note.id)!!)
        withTimeout(15_000) {
            while (viewer.findItemById(note.id)?.content != "offline edit") delay(50)
        }

        // The owner's read-only toggle reaches the viewer's copy.
        assertTrue(owner.toggleReadOnly())
        withTimeout(15_000) {
            while (viewer.findItemById(note.id)?.isReadOnly != true) delay(50)
        }

        // Stopping collaboration leaves the room and marks the note local again.
        owner.stopCollaboration(note.id)
        withTimeout(15_000) {
            while (owner.findItemById(note.id)?.isCollaborationEnabled != false) delay(20)
        }
        // Read as a value right after the flag flips, so leaving the room must already have closed
        // the connection.
        assertEquals(ConnectionState.DISCONNECTED, owner.connectionState.value)
        viewer.disconnect()
    }

    @Test
    fun `a first connection that fails ends CONNECTING, so a later connect is not ignored`(): Unit = runBlocking {
        val owner = copy(1)
        val note = owner.createItem("New Note", "text")
        owner.selectItem(note)
        assertTrue(owner.toggleCollaboration(note))
        withTimeout(15_000) {
            owner.connectionState.first { it == ConnectionState.CONNECTED }
            while (owner.findItemById(note.id)?.isCollaborationEnabled != true) delay(20)
        }
        owner.disconnect()
        // With the server gone, the next connect cannot succeed.
        server.stop()

        owner.reconnectItem(owner.findItemById(note.id)!!)
        // The attempt must be seen in CONNECTING and then end in DISCONNECTED rather than stay in
        // CONNECTING.
        withTimeout(5_000) { owner.connectionState.first { it == ConnectionState.CONNECTING } }
        withTimeout(15_000) { owner.connectionState.first { it == ConnectionState.DISCONNECTED } }
    }

    @Test
    fun `a file attached to a shared note is downloaded by the other copy and deleted`(): Unit = runBlocking {
        val owner = copy(1)
        val note = owner.createItem("New Note", "with files")
        owner.selectItem(note)
        owner.toggleCollaboration(note)
        withTimeout(15_000) { owner.connectionState.first { it == ConnectionState.CONNECTED } }
        val viewer = copy(2)
        val imported = viewer.importRoom(viewer.parseQueryParams(owner.getShareableLink()!!)!!)
        viewer.selectItem(imported)
        viewer.reconnectItem(imported)
        withTimeout(15_000) { viewer.connectionState.first { it == ConnectionState.CONNECTED } }

        // 200 000 bytes in a repeating 0..250 pattern, compared byte for byte after the viewer
        // downloads them.
        val bytes = ByteArray(200_000) { (it % 251).toByte() }
        // getOrThrow turns a failed upload Result into a test failure.
        val entry = owner.uploadFile("data.bin", bytes, "application/octet-stream") {}.getOrThrow()
        // The viewer's files flow must list exactly one entry, the owner's upload.
        val seen = withTimeout(15_000) { viewer.files.first { it.isNotEmpty() } }.single()
        assertEquals("data.bin", seen.fileName)
        val (downloaded, name) = viewer.downloadFile(imported, seen).getOrThrow()
        assertEquals("data.bin", name)
        assertTrue(bytes.contentEquals(downloaded))

        assertTrue(owner.deleteFile(entry.id).getOrThrow())
        // Deleting on the owner side must empty the viewer's list too.
        withTimeout(15_000) { viewer.files.first { it.isEmpty() } }
        owner.disconnect()
        viewer.disconnect()
    }

    @Test
    fun `when the owner stops sharing, the viewer is told once that the room is gone`(): Unit = runBlocking {
        val owner = copy(1)
        val note = owner.createItem("New Note", "text")
        owner.selectItem(note)
        owner.toggleCollaboration(note)
        withTimeout(15_000) { owner.connectionState.first { it == ConnectionState.CONNECTED } }
        val viewer = copy(2)
        val imported = viewer.importRoom(viewer.parseQueryParams(owner.getShareableLink()!!)!!)
        viewer.selectItem(imported)
        viewer.reconnectItem(imported)
        withTimeout(15_000) { viewer.connectionState.first { it == ConnectionState.CONNECTED } }

        delay(1_500) // past the viewer's SYNCING, so the delete finds it CONNECTED
        owner.stopCollaboration(note.id)
        // The viewer's reconnect meets a 404 "Room not found"; the user dismisses each message.
        val told = AtomicInteger()
        // Each 404 message is counted and then cleared, so a repeated message shows up as a second
        // count rather than as an unchanged value.
        val watcher = scope.launch {
            viewer.statusMessages.collect { if (it?.errorCode == 404) { told.incrementAndGet(); viewer.clearStatusMessage() } }
        }
        withTimeout(15_000) { while (told.get() == 0) delay(50) }
        // Keeps watching after the first message, so a later repeat would raise the count above
        // one.
        delay(8_000)
        watcher.cancel()
        assertEquals(1, told.get())
        assertEquals(ConnectionState.DISCONNECTED, viewer.connectionState.value)
    }
}
