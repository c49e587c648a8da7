/*
 * Sits between the platform clipboard and the item repository. Construction starts collecting
 * platform change events, and each captured result goes through storeClipboardResult, which drops
 * empty or oversized captures before inserting. In the other direction, reuseItem,
 * setTextClipboard and setFilesClipboard write a ClipboardItem to the platform. The text and files
 * variants first build that item with a format map chosen from os.name. Repository work is wrapped
 * in runOnIo or launchOnIo from ScopedService.
 */
package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.domain.model.ClipboardCaptureResult
import biz.torsano.clipboard.domain.model.ClipboardData
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.domain.model.ContentType
import biz.torsano.clipboard.domain.repository.ClipboardRepository
import biz.torsano.clipboard.icons.ResourceLoader
import biz.torsano.clipboard.platform.ClipboardManager
import biz.torsano.clipboard.util.TextUtils.summarize
import biz.torsano.clipboard.util.TextUtils.truncate
import java.nio.file.Paths
import java.time.ZonedDateTime
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class ClipboardService(
    private val repository: ClipboardRepository,
    private val platform: ClipboardManager,
    scope: CoroutineScope,
) : ScopedService(scope) {

    init {
        // Collection begins as soon as the service is constructed and runs in the given scope,
        // with each change handed to a ChangeCollector bound to this service.
        scope.launch {
            platform.observeChanges().collect(ChangeCollector(this@ClipboardService))
        }
    }

    suspend fun deleteItem(itemId: Long): Boolean = runOnIo { repository.delete(itemId) }

    suspend fun fetchPage(pageIndex: Int, pageSize: Int): List<ClipboardItem> = repository.loadPage(pageIndex, pageSize)

    // Observe the full stream of items
    fun observeItems(): Flow<List<ClipboardItem>> = repository.observeAll()

    suspend fun togglePin(itemId: Long): Boolean = runOnIo { repository.togglePin(itemId) }

    suspend fun storeClipboardResult(captureResult: ClipboardCaptureResult): ClipboardItem? {
        val textLength = captureResult.plainText.length

        // Because && binds tighter than ||, this reads as a list of skip cases. TEXT, HTML and
        // UNKNOWN are skipped with empty text, RICH_TEXT only with empty text and no thumbnail,
        // IMAGE with no thumbnail, and FILES with null or empty paths. Any capture over either
        // size limit is also skipped. For example, RICH_TEXT with empty text but a thumbnail is
        // kept.
        val shouldSaveItem =
            !(textLength == 0 && captureResult.contentType == ContentType.TEXT || captureResult.thumbnail == null && textLength == 0 && captureResult.contentType == ContentType.RICH_TEXT || captureResult.thumbnail == null && captureResult.contentType == ContentType.IMAGE || captureResult.filePaths.isNullOrEmpty() && captureResult.contentType == ContentType.FILES || textLength == 0 && captureResult.contentType == ContentType.HTML || textLength == 0 && captureResult.contentType == ContentType.UNKNOWN || textLength > MAX_TEXT_BYTES || captureResult.formatData.getTotalSize() > MAX_PAYLOAD_BYTES)

        if (!shouldSaveItem) {
            logger.debug("ClipboardService: storeClipboardResult: Skipping empty or oversized capture result ${captureResult.formatData.getTotalSize()}")
            return null
        }

        // The item is built with id 0L, and callers receive whatever repository.insert returns.
        val item = ClipboardItem(0L, captureResult)
        return runOnIo { repository.insert(item) }
    }

    suspend fun searchItems(query: String, deep: Boolean, page: Int, size: Int): List<ClipboardItem> {
        return repository.search(query, deep, page, size)
    }

    suspend fun reuseItem(item: ClipboardItem): Boolean {
        try {
            // If setContent throws, touch is never launched and false is returned.
            platform.setContent(item)

            // True is returned once the platform write succeeds. Moving the item up is handed to
            // launchOnIo and does not change the result.
            launchOnIo {
                repository.touch(item.itemId)
            }

            return true
        } catch (e: Exception) {
            return false
        }
    }

    suspend fun persistItem(item: ClipboardItem): ClipboardItem {
        return runOnIo { repository.insert(item) }
    }

    suspend fun setTextClipboard(
        text: String,
        sourceApplication: String = "SamplePaste",
        sourceAppIcon: ByteArray? = null,
        windowTitle: String? = null,
    ): Boolean {
        // Only the platform is written here; unlike setFilesClipboard, nothing is inserted into
        // the repository.
        val item = buildTextItem(text, sourceApplication, sourceAppIcon, windowTitle)

        try {
            platform.setContent(item)
            return true
        } catch (e: Exception) {
            logger.warn("Failed to set text to clipboard: ${e.message}")
            return false
        }
    }

    suspend fun setFilesClipboard(
        paths: List<String>,
        sourceApplication: String = "Sample Paste",
        sourceAppIcon: ByteArray? = null,
        windowTitle: String? = null,
    ): Boolean {
        // The item is built outside the try, so an exception from path conversion in fileFormats
        // propagates to the caller instead of returning false.
        val item = buildFilesItem(paths, sourceApplication, sourceAppIcon, windowTitle)

        try {
            platform.setContent(item)
            // Insert runs only after setContent succeeds. A failure in either step returns false,
            // even when the clipboard already holds the files.
            runOnIo { repository.insert(item) }

            return true
        } catch (e: Exception) {
            logger.warn("Failed to set files to clipboard: ${e.message}")
            return false
        }
    }

    private fun buildTextItem(
        text: String,
        sourceApplication: String,
        sourceAppIcon: ByteArray?,
        windowTitle: String?,
    ): ClipboardItem {
        val formats = textFormats(text)

        return ClipboardItem(
            contentType = ContentType.TEXT,
            searchable = summarize(text),
            displayText = truncate(text),
            plainText = text,
            sourceApplication = sourceApplication,
            sourceAppIcon = sourceAppIcon ?: ResourceLoader.getUnknownAppBytes(),
            windowTitle = windowTitle,
            createdAt = ZonedDateTime.now(),
            filePaths = null,
            availableFormats = formats.keys.toList(),
            formatData = ClipboardData(formats),
        )
    }

    private fun buildFilesItem(
        paths: List<String>,
        sourceApplication: String,
        sourceAppIcon: ByteArray?,
        windowTitle: String?,
    ): ClipboardItem {
        val formats = fileFormats(paths)
        val joined = paths.joinToString(", ")

        return ClipboardItem(
            contentType = ContentType.FILES,
            searchable = summarize(joined),
            displayText = truncate(joined),
            plainText = joined,
            sourceApplication = sourceApplication,
            sourceAppIcon = sourceAppIcon ?: ResourceLoader.getUnknownAppBytes(),
            windowTitle = windowTitle,
            createdAt = ZonedDateTime.now(),
            filePaths = paths,
            availableFormats = formats.keys.toList(),
            formatData = ClipboardData(formats),
        )
    }

    /**
     * The same text is stored under three keys, twice as UTF-8 and once as null-terminated
     * UTF-16LE.
     */
    private fun textFormats(text: String): Map<String, ByteArray> = mapOf(
        "public.utf8-plain-text" to text.toByteArray(Charsets.UTF_8),
        "CF_UNICODETEXT" to utf16LeBytes(text),
        "text/plain;charset=utf-8" to text.toByteArray(Charsets.UTF_8),
    )

    private fun utf16LeBytes(text: String): ByteArray {
        val utf16Bytes = text.toByteArray(Charsets.UTF_16LE)
        // Appends a two-byte UTF-16 null terminator, so "hi" becomes 4 + 2 = 6 bytes.
        return utf16Bytes + ByteArray(2)
    }

    private fun fileFormats(paths: List<String>): Map<String, ByteArray> {
        val map = linkedMapOf<String, ByteArray>()
        // If os.name is missing, the empty default matches neither check and the else branch is
        // used.
        val os = System.getProperty("os.name", "").lowercase(Locale.ROOT)
        val joined = paths.joinToString(", ")

        if (os.contains("mac")) {
            map["public.file-url"] = paths.joinToString("\n") { path -> toFileUrl(path) }.toByteArray(Charsets.UTF_8)
        } else if (os.contains("win")) {
            map["CF_HDROP"] = fileDropBytes(paths)
            map["FileNameW"] = utf16LeBytes(paths.joinToString("\n"))
        } else {
            map["text/uri-list"] = paths.joinToString("\n") { path -> toUriLine(path) }.toByteArray(Charsets.UTF_8)
            map["application/x-file-list"] = paths.joinToString("\n").toByteArray(Charsets.UTF_8)
        }

        // The common text keys are added after the platform-specific ones. The linked map keeps
        // insertion order, so availableFormats lists the platform formats first.
        map["public.utf8-plain-text"] = joined.toByteArray(Charsets.UTF_8)
        map["CF_UNICODETEXT"] = utf16LeBytes(joined)
        map["text/plain;charset=utf-8"] = joined.toByteArray(Charsets.UTF_8)
        return map
    }

    private fun fileDropBytes(paths: List<String>): ByteArray {
        // DROPFILES struct (20 bytes) followed by the null-separated UTF-16LE file list.
        val dropFilesHeader = ByteArray(20)
        dropFilesHeader[0] = 20 // pFiles offset (little-endian 32-bit)
        dropFilesHeader[16] = 1 // fWide = TRUE (wide characters)

        // The names are joined with a NUL separator before encoding. For ["a","b"] this gives 6
        // bytes, then 4 zero bytes, so the total with the header is 30. An empty list yields the
        // header plus the 4 zero bytes.
        val listBytes = paths.joinToString("\u0000").toByteArray(Charsets.UTF_16LE)
        // Trailing UTF-16 null after the last name plus the list-ending UTF-16 null.
        val doubleNull = ByteArray(4)

        return dropFilesHeader + listBytes + doubleNull
    }

    private fun toFileUrl(path: String): String {
        return "file://${path}"
    }

    private fun toUriLine(path: String): String = Paths.get(path).toUri().toASCIIString()

    companion object {
        // This is 5,242,880, compared against plainText.length in storeClipboardResult.
        private const val MAX_TEXT_BYTES = 5 * 1024 * 1024 // 5 MB
        // This is 52,428,800, compared against the total size of all format data in a capture.
        private const val MAX_PAYLOAD_BYTES = 50 * 1024 * 1024 // 50 MB
    }
}
