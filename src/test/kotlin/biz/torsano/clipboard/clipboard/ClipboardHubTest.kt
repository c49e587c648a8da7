/*
 * Tests the panel's actions through ClipboardHub on the program's own Koin graph. A second module
 * overrides three pieces of appModule: the SQL driver with an in-memory SQLite one, the clipboard
 * with a recording manager, and the hotkey manager with a no-op. Each test stores items through
 * ClipboardService and calls the hub. Hub updates arrive asynchronously, so results are checked by
 * polling hub state, the recording manager or the database with eventually. Panel tests also start
 * the graph as the global Koin so composables that use koinInject get these same instances. The
 * hub's private file helpers are reached by reflection.
 */
package biz.torsano.clipboard.clipboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.semantics.SemanticsActions
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import biz.torsano.clipboard.SemanticsScene
import biz.torsano.clipboard.texts
import biz.torsano.clipboard.ui.components.ClipboardItemContent
import biz.torsano.clipboard.ui.screens.ClipboardPanel
import biz.torsano.clipboard.data.local.db.ClipboardDatabase
import biz.torsano.clipboard.di.appModule
import biz.torsano.clipboard.domain.model.ClipboardCaptureResult
import biz.torsano.clipboard.domain.model.ClipboardData
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.domain.model.ContentType
import biz.torsano.clipboard.domain.services.ClipboardService
import biz.torsano.clipboard.domain.model.AppSettings
import biz.torsano.clipboard.platform.ClipboardManager
import biz.torsano.clipboard.platform.HotkeyManager
import biz.torsano.clipboard.ui.window.DiffWindow
import biz.torsano.clipboard.ui.window.EditWindow
import biz.torsano.clipboard.ui.window.SettingsWindow
import biz.torsano.clipboard.ui.window.WindowStack
import biz.torsano.clipboard.ui.window.WorkTimeWindow
import biz.torsano.clipboard.viewmodel.ClipboardHub
import java.io.File
import java.nio.file.Files
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/** The panel's actions through ClipboardHub, wired by the program's own Koin module over an in-memory database. */
class ClipboardHubTest {
    /**
     * observeChanges returns a shared flow that nothing emits to, so no outside capture ever
     * enters the history. Every setContent is recorded, which lets tests check exactly what was
     * copied.
     */
    private class RecordingManager : ClipboardManager {
        val written = mutableListOf<ClipboardItem>()
        override fun observeChanges(): Flow<ClipboardCaptureResult?> = MutableSharedFlow()
        override fun setContent(item: ClipboardItem) {
            written += item
        }
        override fun startMonitoring() {}
    }

    /**
     * Scratch space for the file tool tests, removed in close.
     */
    private val tmp: File = Files.createTempDirectory("clipboard-hub").toFile()
    private val manager = RecordingManager()
    private val app: KoinApplication = run {
        // Set before the graph is built, pointing the sync URLs at the loopback address so no
        // outside server is contacted. close clears them again.
        System.setProperty("sync.baseUrl", "http://127.0.0.1:9")
        System.setProperty("sync.wsUrl", "ws://127.0.0.1:9/yjsws")
        koinApplication {
            // Lets the second module's definitions replace appModule's definitions of the same
            // types.
            allowOverride(true)
            modules(appModule, module {
                single<SqlDriver> {
                    // Each driver keeps its own in-memory database, which is created from
                    // ClipboardDatabase.Schema. foreign_keys turns on SQLite foreign key checks.
                    JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY, Properties().apply { put("foreign_keys", "true") }, ClipboardDatabase.Schema)
                }
                single<ClipboardManager> { manager }
                // The real hotkey manager needs an X display.
                single<HotkeyManager> {
                    object : HotkeyManager {
                        override fun registerHotkey(modifiers: Int, key: Char, callback: () -> Unit) = true
                        override fun isRegistered(modifiers: Int, key: Char) = false
                        override fun dispose() {}
                        override fun applySettings(settings: AppSettings) {}
                    }
                }
            })
        }
    }
    /**
     * Service, window stack and hub come from one graph, so items stored through service reach the
     * hub's state.
     */
    private val service = app.koin.get<ClipboardService>()
    private val windows = app.koin.get<WindowStack>()
    private val hub = app.koin.get<ClipboardHub>()

    @AfterTest
    fun close() {
        app.close()
        tmp.deleteRecursively()
        System.clearProperty("sync.baseUrl")
        System.clearProperty("sync.wsUrl")
    }

    /**
     * The short delay separates consecutive stores in time. The !! fails the test if the service
     * returns null for a capture.
     */
    private fun store(text: String): ClipboardItem = runBlocking {
        delay(5)
        service.storeClipboardResult(
            ClipboardCaptureResult(
                contentType = ContentType.TEXT,
                formatData = ClipboardData(mapOf("text/plain;charset=utf-8" to text.toByteArray())),
                sourceApplication = "Test",
                sourceAppIcon = ByteArray(0),
                displayText = text,
                searchable = text,
                plainText = text,
                availableFormats = listOf("text/plain;charset=utf-8"),
            )
        )!!
    }

    /**
     * Polls every 20 ms and fails with a timeout after 15 s if the check never holds.
     */
    private fun eventually(check: () -> Boolean) = runBlocking {
        withTimeout(15000) {
            while (!check()) delay(20)
        }
    }

    /**
     * Plain texts in the order the panel shows them.
     */
    private fun shown() = hub.state.value.clipboardItems.map { it.plainText }

    /** Enter with several items merges them into one new item, copied and shown first. */
    @Test
    fun mergeSelectedItems() {
        val a = store("alpha")
        val b = store("beta")
        // a before b, so the merged text joins them in that order with a newline.
        hub.copyItems(listOf(a, b))
        eventually { shown().firstOrNull() == "alpha\nbeta" }
        // single also asserts that the merge caused exactly one clipboard write.
        assertEquals("alpha\nbeta", manager.written.single().plainText)
        eventually { runBlocking { service.fetchPage(0, 20) }.any { it.plainText == "alpha\nbeta" } }
    }

    /** From the panel: Ctrl+click a second card, Enter: the merged text stays on the clipboard. */
    @OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
    @Test
    fun panelEnterCopiesMergedSelection() {
        store("alpha")
        store("beta")
        eventually { shown().size == 2 }
        // The global Koin is stopped in finally so that an assertion failure here does not leave
        // it registered for later tests.
        startKoin(app)
        try {
            SemanticsScene(900, 400) { ClipboardPanel(onClose = {}, visible = true) }.use { scene ->
                scene.settle(10)
                // Matching on the OnClick action picks the clickable card, whose merged node holds
                // "alpha", rather than some other node with that text.
                val card = scene.node { "alpha" in it.texts() && it.config.contains(SemanticsActions.OnClick) }
                // A press and release with Ctrl held on the alpha card, settling after each event.
                for ((type, pressed) in listOf(PointerEventType.Press to true, PointerEventType.Release to false)) {
                    scene.scene.sendPointerEvent(
                        type, card.boundsInRoot.center, buttons = PointerButtons(isPrimaryPressed = pressed),
                        keyboardModifiers = PointerKeyboardModifiers(isCtrlPressed = true), button = PointerButton.Primary
                    )
                    scene.settle(2)
                }
                for (type in listOf(KeyEventType.KeyDown, KeyEventType.KeyUp)) {
                    scene.scene.sendKeyEvent(KeyEvent(Key.Enter, type))
                    scene.settle(2)
                }
                eventually { manager.written.isNotEmpty() }
                scene.settle(10)
                // The wait is longer than eventually needs, so this also checks that exactly one
                // write was made and no later write replaced it. The expected text has beta before
                // alpha, the reverse of mergeSelectedItems.
                assertEquals(listOf("beta\nalpha"), manager.written.map { it.plainText })
            }
        } finally {
            stopKoin()
        }
    }

    /** A number card shows its forms; one past the timestamp range shows itself instead of a time. */
    @Test
    fun numberCardBeyondTheTimestampRange() {
        val number = "99999999999999999"
        // Built directly, not stored, so only the card composable is involved and no Koin context
        // is needed.
        val item = ClipboardItem(
            contentType = ContentType.NUMBER, searchable = number, displayText = number, plainText = number,
            availableFormats = emptyList(), formatData = ClipboardData()
        )
        SemanticsScene(600, 600) { Column { ClipboardItemContent(item, rememberScrollState()) } }.use { scene ->
            scene.settle()
            assertTrue(scene.nodes().any { "As Unix TS: 100000000000000000" in it.texts() })
        }
    }

    /** A text conversion adds the converted text as a new item and copies it. */
    @Test
    fun conversionAddsItem() {
        // "hi" is the bytes 0x68 0x69, which Base64 encodes as "aGk=".
        hub.encodeBase64(store("hi"))
        eventually { manager.written.isNotEmpty() }
        assertEquals("aGk=", manager.written.single().plainText)
        // A first page of one item must be the converted text, so the conversion was stored as a
        // new item as well as copied.
        assertEquals("aGk=", runBlocking { service.fetchPage(0, 1) }.single().plainText)
    }

    /** Ctrl+P pins, Ctrl+S shows only pinned items and back. */
    @Test
    fun pinnedFilter() {
        val kept = store("pinned one")
        store("other")
        eventually { shown().size == 2 }
        hub.togglePin(kept)
        eventually { hub.state.value.clipboardItems.any { it.isPinned } }
        hub.togglePinnedFilter()
        eventually { shown() == listOf("pinned one") }
        // Clearing a search keeps the filter.
        hub.setSearchText("o")
        hub.setSearchText("")
        runBlocking { delay(300) }
        assertEquals(listOf("pinned one"), shown())
        hub.togglePinnedFilter()
        eventually { shown().size == 2 }
    }

    /** Ctrl+P on a selection pins the unpinned items, and unpins a selection that is all pinned. */
    @Test
    fun pinningASelection() {
        val a = store("a")
        store("b")
        eventually { shown().size == 2 }
        hub.togglePin(a)
        eventually { hub.state.value.clipboardItems.count { it.isPinned } == 1 }
        // The selection is mixed (one pinned, one not), so every item ends up pinned. The same
        // call on the all-pinned selection then unpins them all.
        hub.pinItems(hub.state.value.clipboardItems)
        eventually { hub.state.value.clipboardItems.all { it.isPinned } }
        hub.pinItems(hub.state.value.clipboardItems)
        eventually { hub.state.value.clipboardItems.none { it.isPinned } }
    }

    /** Through the panel model: typing searches, clearing shows everything again. */
    @Test
    fun searchText() {
        store("apple pie")
        store("banana")
        hub.setSearchText("apple")
        eventually { shown() == listOf("apple pie") }
        hub.setSearchText("")
        eventually { shown().size == 2 }
    }

    /** Scrolling to the end pages in only items not yet shown. */
    @Test
    fun pagingAddsNoDuplicates() {
        // 24 items, then a new search drops the list back to the 20-item first page.
        repeat(24) { store("item $it") }
        eventually { shown().size == 24 }
        hub.setSearchText("") // first page again: 20 items
        eventually { shown().size == 20 }
        store("item 24") // the live stream then shows all 25
        eventually { shown().size == 25 }
        // loadMore runs after the live stream already shows all 25, so items already on screen
        // must not be added again.
        hub.loadMore()
        runBlocking { delay(300) }
        assertEquals(25, shown().distinct().size)
        assertEquals(25, shown().size)
    }

    /** Compare, edit, cog and clock open their windows. */
    @Test
    fun panelOpensWindows() {
        val a = store("left")
        val b = store("right")
        hub.compareItems(a, b)
        hub.editItem(a)
        hub.openSettings()
        hub.openWorkTime()
        // All four calls run before this point; the stack is checked only afterwards.
        val open = windows.getItems
        assertTrue(open.any { it is DiffWindow && it.leftItem.itemId == a.itemId && it.rightItem.itemId == b.itemId })
        assertTrue(open.any { it is EditWindow && it.item.itemId == a.itemId })
        assertTrue(open.any { it is SettingsWindow })
        // WorkTimeWindow is compared by identity, as the single instance.
        assertTrue(open.any { it === WorkTimeWindow })
    }

    /** Concatenation, archive merge and PDF merge build the output file. */
    @Test
    fun fileToolsBuildOutput() {
        val one = File(tmp, "one.txt").apply { writeText("one\n") }
        val two = File(tmp, "two.txt").apply { writeText("two\n") }
        val joined = File(tmp, "joined.bin")
        assertEquals(true, privateCall("concatenateFiles", listOf(one.path, two.path), joined))
        assertEquals("one\ntwo\n", joined.readText())

        // Both archives hold an entry named same.txt. The merge is expected to keep both, renaming
        // the second to same_1.txt.
        val zips = listOf("a", "b").map { name ->
            File(tmp, "$name.zip").also { zip ->
                ZipOutputStream(zip.outputStream()).use { out ->
                    out.putNextEntry(ZipEntry("same.txt"))
                    out.write(name.toByteArray())
                    out.closeEntry()
                }
            }
        }
        val merged = File(tmp, "merged.zip")
        assertEquals(true, privateCall("mergeArchiveFiles", zips.map { it.path }, merged))
        assertEquals(setOf("same.txt", "same_1.txt"), ZipFile(merged).use { zip -> zip.entries().toList().map { it.name }.toSet() })

        // Documents of 1 and 2 pages, so the merged PDF must have 3.
        val pdfs = listOf(1, 2).map { pages ->
            File(tmp, "doc$pages.pdf").also { file ->
                PDDocument().use { doc ->
                    repeat(pages) { doc.addPage(PDPage()) }
                    doc.save(file)
                }
            }
        }
        val mergedPdf = File(tmp, "merged.pdf")
        assertEquals(true, privateCall("mergePdfFiles", pdfs.map { it.path }, mergedPdf, suspend = true))
        assertEquals(3, Loader.loadPDF(mergedPdf).use { it.numberOfPages })
    }

    /** Audio files are joined by ffmpeg. */
    @Test
    fun audioMergeUsesFfmpeg() {
        // Needs ffmpeg on the PATH. Each part is a 0.2 s sine tone from the lavfi source. Reading
        // all output before waitFor keeps the process from blocking on a full pipe.
        val parts = listOf("a", "b").map { name ->
            File(tmp, "$name.wav").also { wav ->
                val ffmpeg = ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=0.2", wav.path)
                    .redirectErrorStream(true).start()
                ffmpeg.inputStream.readAllBytes()
                assertEquals(0, ffmpeg.waitFor())
            }
        }
        val out = File(tmp, "merged.mp3")
        assertEquals(true, privateCall("mergeAudioFiles", parts.map { it.path }, out, suspend = true))
        assertTrue(out.length() > 0)
    }

    /** Calls one of the hub's private file helpers (the panel reaches them after a save dialog). */
    private fun privateCall(name: String, paths: List<String>, output: File, suspend: Boolean = false): Any? {
        // On the JVM a suspend function takes a trailing Continuation parameter, so the lookup
        // adds that type for the suspending helpers.
        val types = listOf(List::class.java, File::class.java) + if (suspend) listOf(Continuation::class.java) else emptyList()
        val method = ClipboardHub::class.java.getDeclaredMethod(name, *types.toTypedArray())
        method.isAccessible = true
        // The continuation ignores any resumption, so only the value invoke returns directly is
        // seen. If the helper suspends, that value is Kotlin's suspension marker rather than true,
        // and the assertion fails.
        val args = listOf(paths, output) + if (suspend) listOf(Continuation<Any?>(EmptyCoroutineContext) {}) else emptyList()
        return method.invoke(hub, *args.toTypedArray())
    }
}
