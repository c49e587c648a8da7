/*
 * Runs as a single suspend call, runSuspend, which picks one of two builders, hands the built
 * entry to hub.service and then edits hub.state. Both builders make a fresh in-memory entry with
 * itemId -1 and the app logo, and fill a format map where each key is a clipboard format name and
 * each value is the encoded bytes. A copy that reports failure still gets saved, but nothing is
 * added to the list of shown items.
 */
package biz.torsano.clipboard.ui.viewmodel

import biz.torsano.clipboard.domain.model.ClipboardData
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.viewmodel.ClipboardHub
import biz.torsano.clipboard.domain.model.ContentType
import biz.torsano.clipboard.icons.ResourceLoader
import biz.torsano.clipboard.util.TextUtils
import kotlinx.coroutines.flow.update

/**
 * The "Copy" action for a selection of items.  Folds the selection into a
 * single clipboard entry - a file list when every selected item is
 * [ContentType.FILES], merged text otherwise - puts it on the clipboard via
 * `reuseItem`, saves it via `persistItem` and, when the copy succeeded, puts
 * the saved item at the top of the shown items.  Errors end up in the state.
 */
internal class CopyItemsAction(
    private val hub: ClipboardHub,
    private val items: List<ClipboardItem>,
) {

    suspend fun runSuspend() {
        try {
            // An empty selection passes this check, because all returns true on an empty list, so
            // it is built as a file entry with no paths.
            val allFiles = items.all { it.contentType == ContentType.FILES }
            val item = if (allFiles) buildFilesItem() else buildTextItem()
            // The unsaved entry is copied, and then saved whatever reuseItem returned; only the
            // saved instance returned by persistItem reaches the state.
            val copied = hub.service.reuseItem(item)
            val saved = hub.service.persistItem(item)
            if (copied) {
                hub.mutableState.update {
                    // The entry is put at index 0 without checking for an equal entry already in
                    // the list, so repeated copies stack up.
                    it.copy(clipboardItems = listOf(saved) + it.clipboardItems)
                }
            }
        } catch (e: Exception) {
            // The fallback text is used only when the exception carries no message.
            hub.mutableState.update { it.copy(error = e.message ?: "Error copying item to clipboard") }
        }
    }

    /** Merges the selection's file paths into one file-list clipboard entry. */
    private fun buildFilesItem(): ClipboardItem {
        // Collect the selected file entries' paths, de-duplicated.
        val paths = items.flatMap { it.filePaths.orEmpty() }.distinct()
        fun toFileUrl(path: String): String = java.nio.file.Paths.get(path).toUri().toASCIIString()
        val pathUrls = paths.joinToString("\n") { toFileUrl(it) }
        val pathsText = paths.joinToString("\n")
        val formats = HashMap<String, ByteArray>()
        // The merged list goes out as one encoded file:// URL per line ("text/uri-list",
        // "public.file-url"), as one plain path per line
        // ("application/x-file-list") and as plain text.
        formats["text/uri-list"] = pathUrls.toByteArray(Charsets.UTF_8)
        formats["application/x-file-list"] = pathsText.toByteArray(Charsets.UTF_8)
        formats["public.file-url"] = pathUrls.toByteArray(Charsets.UTF_8)
        formats["public.utf8-plain-text"] = pathsText.toByteArray(Charsets.UTF_8)
        // Only this key uses hub.encodeUtf16Le; every other key holds UTF-8 bytes.
        formats["CF_UNICODETEXT"] = hub.encodeUtf16Le(pathsText)
        formats["text/plain;charset=utf-8"] = pathsText.toByteArray(Charsets.UTF_8)
        // Both / and \ count as separators, so "/home/u/a.txt" and "C:\x\b.png" give the label
        // "a.txt b.png".
        val label = paths.joinToString(" ") { path -> path.split("/", "\\").lastOrNull() ?: path }
        // The count is taken after de-duplication, so two selected items that share one path give
        // "1 files selected".
        val labelDesc = "${paths.size} files selected"
        // The format ids come from HashMap keys, so their order is not fixed.
        return ClipboardItem(
            itemId = -1,
            contentType = ContentType.FILES,
            searchable = label,
            displayText = labelDesc,
            plainText = pathsText,
            sourceApplication = "Cunning Clipboard - Merged Files",
            sourceAppIcon = ResourceLoader.logoBytes,
            filePaths = paths,
            availableFormats = formats.keys.toList(),
            formatData = ClipboardData(formats),
        )
    }

    /** Concatenates the selection's text into one text clipboard entry. */
    private fun buildTextItem(): ClipboardItem {
        // An item with null text adds an empty line, so "a", null, "b" joins to "a\n\nb".
        val text = items.joinToString("\n") { itemText(it) }
        val formats = HashMap<String, ByteArray>()
        formats["public.utf8-plain-text"] = text.toByteArray(Charsets.UTF_8)
        formats["CF_UNICODETEXT"] = hub.encodeUtf16Le(text)
        formats["text/plain;charset=utf-8"] = text.toByteArray(Charsets.UTF_8)
        val label = TextUtils.summarize(text)
        val labelDesc = TextUtils.truncate(text)
        // These format ids are listed in a fixed order and match the three keys put in the map
        // above.
        return ClipboardItem(
            itemId = -1,
            contentType = ContentType.TEXT,
            searchable = label,
            displayText = labelDesc,
            plainText = text,
            sourceApplication = "Cunning Clipboard - Merged Text",
            sourceAppIcon = ResourceLoader.logoBytes,
            filePaths = null,
            availableFormats = listOf("public.utf8-plain-text", "CF_UNICODETEXT", "text/plain;charset=utf-8"),
            formatData = ClipboardData(formats),
        )
    }

    /**
     * Null text maps to an empty string, so the join never prints "null".
     */
    private fun itemText(item: ClipboardItem): String = item.plainText ?: ""
}
