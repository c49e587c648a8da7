package biz.torsano.clipboard.clipboard

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import biz.torsano.clipboard.data.local.db.ClipboardDatabase
import biz.torsano.clipboard.data.local.repository.ClipboardLocalSource
import biz.torsano.clipboard.data.mapper.ClipboardItemMapper
import biz.torsano.clipboard.data.repository.ClipboardRepositoryImpl
import biz.torsano.clipboard.domain.model.ClipboardCaptureResult
import biz.torsano.clipboard.domain.model.ClipboardData
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.domain.model.ContentType
import biz.torsano.clipboard.domain.services.ClipboardService
import biz.torsano.clipboard.platform.ClipboardManager
import biz.torsano.clipboard.platform.clipboard.LinuxClipboardManager
import biz.torsano.clipboard.util.TextUtils
import java.awt.Color
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.io.File
import java.net.URI
import java.util.Properties
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The clipboard history through ClipboardService, the repository and a real in-memory SQLite database. */
class ClipboardTest {
    /** Records what the service writes and lets the test play system-clipboard changes. */
    private class RecordingManager : ClipboardManager {
        val changes = MutableSharedFlow<ClipboardCaptureResult?>(replay = 16)
        val written = mutableListOf<ClipboardItem>()
        override fun observeChanges(): Flow<ClipboardCaptureResult?> = changes
        override fun setContent(item: ClipboardItem) {
            written += item
        }
        override fun startMonitoring() {}
    }

    private val database = ClipboardDatabase(
        JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY, Properties().apply { put("foreign_keys", "true") }, ClipboardDatabase.Schema)
    )
    private val source = ClipboardLocalSource(database, ClipboardItemMapper(database), maxUnpinned = { 3 })
    private val repository = ClipboardRepositoryImpl(source)
    private val manager = RecordingManager()
    private val service = ClipboardService(repository, manager, CoroutineScope(SupervisorJob() + Dispatchers.IO))

    private fun capture(text: String) = ClipboardCaptureResult(
        contentType = ContentType.TEXT,
        formatData = ClipboardData(mapOf("text/plain;charset=utf-8" to text.toByteArray())),
        sourceApplication = "Test",
        sourceAppIcon = ByteArray(0),
        displayText = TextUtils.truncate(text),
        searchable = TextUtils.summarize(text),
        plainText = text,
        availableFormats = listOf("text/plain;charset=utf-8"),
    )

    private fun texts() = runBlocking { service.fetchPage(0, 20).map { it.plainText } }

    private suspend fun store(vararg texts: String) = texts.map {
        delay(5) // distinct timestamps, so newest-first order is defined
        service.storeClipboardResult(capture(it))!!
    }

    /** A change emitted by the platform manager becomes the newest history item with its formats. */
    @Test
    fun captureFromPlatformIsStored() = runBlocking {
        manager.changes.emit(null) // an unreadable change is dropped
        manager.changes.emit(capture("hello"))
        withTimeout(15000) {
            while (service.fetchPage(0, 20).none { it.formatData.data.isNotEmpty() }) delay(20)
        }
        val item = service.fetchPage(0, 20).single()
        assertEquals("hello", item.plainText)
        assertEquals("hello", String(item.formatData.data.getValue("text/plain;charset=utf-8")))
    }

    /** Duplicates only move to the front; unpinned history is trimmed to its cap, pinned items are kept. */
    @Test
    fun duplicatesMoveToFrontAndHistoryIsTrimmed() = runBlocking {
        val (a) = store("a", "b")
        service.togglePin(a.itemId)
        store("b", "c", "d", "e")
        assertEquals(listOf("a", "e", "d", "c"), texts())
    }

    /** Empty or oversized captures are not stored. */
    @Test
    fun emptyCaptureIsSkipped() = runBlocking {
        assertEquals(null, service.storeClipboardResult(capture("")))
        assertEquals(emptyList(), texts())
    }

    /** The list is newest first and pages on. */
    @Test
    fun listIsNewestFirstAndPaged() = runBlocking {
        store("one", "two", "three")
        assertEquals(listOf("three", "two"), service.fetchPage(0, 2).map { it.plainText })
        assertEquals(listOf("one"), service.fetchPage(1, 2).map { it.plainText })
    }

    /** Plain search looks at the summary only, deep search at the whole text. */
    @Test
    fun plainAndDeepSearch() = runBlocking {
        store("x".repeat(1500) + " needle", "needle up front")
        assertEquals(listOf("needle up front"), service.searchItems("needle", deep = false, page = 0, size = 20).map { it.plainText })
        assertEquals(2, service.searchItems("needle", deep = true, page = 0, size = 20).size)
    }

    /** Selecting an item writes all its formats back and moves it to the front. */
    @Test
    fun reuseWritesFormatsAndMovesToFront() = runBlocking {
        val (first) = store("first", "second")
        delay(5)
        assertTrue(service.reuseItem(first))
        assertEquals(first.formatData, manager.written.single().formatData)
        withTimeout(15000) {
            while (texts().first() != "first") delay(20)
        }
    }

    /** Pinning toggles and pinned items lead the list; the filter keeps only them. */
    @Test
    fun pinToggles() = runBlocking {
        val (older) = store("older", "newer")
        service.togglePin(older.itemId)
        assertEquals(listOf("older", "newer"), texts())
        assertEquals(listOf("older"), service.fetchPage(0, 1000).filter { it.isPinned }.map { it.plainText })
        service.togglePin(older.itemId)
        assertEquals(listOf("newer", "older"), texts())
    }

    /** Deleting removes the item and its formats. */
    @Test
    fun deleteRemovesItemAndFormats() = runBlocking {
        val (gone) = store("gone", "kept")
        assertTrue(service.deleteItem(gone.itemId))
        assertEquals(listOf("kept"), texts())
        assertEquals(0, database.clipboardDatabaseQueries.getFormatsForItem(gone.itemId).executeAsList().size)
    }

    /** A file result is written to the clipboard as a file list and stored. */
    @Test
    fun filesClipboardStoresFileItem() = runBlocking {
        assertTrue(service.setFilesClipboard(listOf("/tmp/a.pdf", "/tmp/b.pdf")))
        val stored = service.fetchPage(0, 20).single()
        assertEquals(ContentType.FILES, stored.contentType)
        assertEquals(listOf("/tmp/a.pdf", "/tmp/b.pdf"), stored.filePaths)
        assertEquals("file:///tmp/a.pdf\nfile:///tmp/b.pdf", String(manager.written.single().formatData.data.getValue("text/uri-list")))
    }

    /** A file path with a space goes out as a valid file URI that reads back as the path. */
    @Test
    fun filesClipboardEncodesThePathInTheUri() = runBlocking {
        assertTrue(service.setFilesClipboard(listOf("/tmp/a b.pdf")))
        val uri = String(manager.written.single().formatData.data.getValue("text/uri-list"))
        assertEquals("/tmp/a b.pdf", File(URI(uri)).path)
    }

    /** Linux capture: text and HTML are kept keyed by MIME type and text is typed by its content. */
    @Test
    fun linuxManagerReadsFormatsByMimeType() {
        val html = DataFlavor("text/html;class=java.lang.String")
        val contents = object : Transferable {
            override fun getTransferDataFlavors() = arrayOf(DataFlavor.stringFlavor, html)
            override fun isDataFlavorSupported(flavor: DataFlavor) = flavor in transferDataFlavors
            override fun getTransferData(flavor: DataFlavor): Any =
                if (flavor == html) "<a href=\"https://example.org\">https://example.org</a>" else "https://example.org"
        }
        val result = assertNotNull(LinuxClipboardManager().readCapture(contents))
        assertEquals(ContentType.URL, result.contentType)
        assertEquals("https://example.org", result.plainText)
        assertEquals(setOf("text/plain;charset=utf-8", "text/html"), result.formatData.data.keys)
    }

    /** Linux write-back: a file item is offered as a Java file list and as text. */
    @Test
    fun linuxManagerOffersFileList() {
        val item = ClipboardItem(0L, capture("/tmp/a.txt").copy(contentType = ContentType.FILES, filePaths = listOf("/tmp/a.txt")))
        val transferable = LinuxClipboardManager.ItemTransferable(item)
        assertEquals(listOf(File("/tmp/a.txt")), transferable.getTransferData(DataFlavor.javaFileListFlavor))
        assertEquals("/tmp/a.txt", transferable.getTransferData(DataFlavor.stringFlavor))
    }

    /** Linux images: two images of the same size are two items, the same image twice is one. */
    @Test
    fun sameSizeImagesAreDistinctItems() = runBlocking {
        fun image(color: Color) = object : Transferable {
            val pixels = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB).apply {
                createGraphics().apply { this.color = color; fillRect(0, 0, 64, 48); dispose() }
            }
            override fun getTransferDataFlavors() = arrayOf(DataFlavor.imageFlavor)
            override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.imageFlavor
            override fun getTransferData(flavor: DataFlavor): Any = pixels
        }
        val linux = LinuxClipboardManager()
        for (color in listOf(Color.RED, Color.GREEN, Color.RED)) {
            delay(5)
            service.storeClipboardResult(assertNotNull(linux.readCapture(image(color))))
        }
        assertEquals(2, service.fetchPage(0, 20).size)
    }

    /** Linux captures are tagged with the focused window that xprop reports (its id comes as 0x...). */
    @Test
    fun focusedWindowIsReadThroughXprop() {
        val bin = kotlin.io.path.createTempDirectory("xprop").toFile()
        File(bin, "xprop").apply {
            writeText(
                """
                #!/bin/sh
                case "${'$'}*" in
                  *_NET_ACTIVE_WINDOW*) echo '_NET_ACTIVE_WINDOW(WINDOW): window id # 0x600008' ;;
                  "-id 0x600008 "*) echo 'WM_CLASS(STRING) = "gedit", "Gedit"'; echo '_NET_WM_NAME(UTF8_STRING) = "notes.txt"' ;;
                  *) exit 1 ;;
                esac
                """.trimIndent()
            )
            setExecutable(true)
        }
        val java = File(System.getProperty("java.home"), "bin/java").absolutePath
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), X11Probe::class.java.name).apply {
            environment()["PATH"] = bin.absolutePath + ":" + System.getenv("PATH")
            environment()["DISPLAY"] = ":0"
        }.redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        bin.deleteRecursively()
        assertEquals("Info(application=Gedit, title=notes.txt)", output.lines().last { it.isNotBlank() })
    }
}

/** Child JVM for [ClipboardTest.focusedWindowIsReadThroughXprop]: prints the focused window. */
object X11Probe {
    @JvmStatic
    fun main(args: Array<String>) {
        println(biz.torsano.clipboard.platform.clipboard.X11ActiveWindow.current())
    }
}
