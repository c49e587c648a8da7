/*
 * Builds one text clipboard entry from the given text and title. The entry has itemId -1, and its
 * source name includes the title. Nothing catches exceptions here, so a failure in persistItem or
 * reuseItem goes to the caller.
 */
package biz.torsano.clipboard.ui.viewmodel

import biz.torsano.clipboard.domain.model.ClipboardData
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.viewmodel.ClipboardHub
import biz.torsano.clipboard.domain.model.ContentType
import biz.torsano.clipboard.icons.ResourceLoader
import biz.torsano.clipboard.util.TextUtils

/**
 * The "copy" action for a piece of text.  Saves the text as a clipboard item
 * via `persistItem` and then puts the saved item on the clipboard via
 * `reuseItem`.  The state is not updated.
 */
internal class CopyTextAction(
    private val hub: ClipboardHub,
    private val text: String,
    private val title: String,
) {

    suspend fun runSuspend() {
        // The text is offered as UTF-8, UTF-16 and plain text.
        val formats = HashMap<String, ByteArray>()
        formats["public.utf8-plain-text"] = text.toByteArray(Charsets.UTF_8)
        formats["CF_UNICODETEXT"] = hub.encodeUtf16Le(text)
        formats["text/plain;charset=utf-8"] = text.toByteArray(Charsets.UTF_8)
        val content = ClipboardData(formats)
        // The label and description both come from TextUtils, working on the full text.
        val item = ClipboardItem(
            itemId = -1,
            contentType = ContentType.TEXT,
            searchable = TextUtils.summarize(text),
            displayText = TextUtils.truncate(text),
            plainText = text,
            sourceApplication = "Cunning Tools - $title",
            sourceAppIcon = ResourceLoader.logoBytes,
            filePaths = null,
            availableFormats = formats.keys.toList(),
            formatData = content,
        )
        // This runs in the reverse order of CopyItemsAction: the entry is saved first, and the
        // saved instance, not the local one, is what goes on the clipboard.
        val saved = hub.service.persistItem(item)
        hub.service.reuseItem(saved)
    }
}
