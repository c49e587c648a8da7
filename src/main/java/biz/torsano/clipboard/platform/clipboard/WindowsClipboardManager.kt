/*
 * Captures and restores the Windows clipboard through JNA calls into user32, kernel32 and shell32,
 * and routes every clipboard access through the shared WindowsDummyWindow. startMonitoring
 * registers a clipboard format listener on that window. Each WM_CLIPBOARDUPDATE message then
 * launches a coroutine that compares the clipboard sequence number, reads the clipboard on the
 * window thread and emits a ClipboardCaptureResult into a replaying shared flow. A read opens the
 * clipboard, copies the raw bytes of every enumerated format and picks a content type from the
 * format names; one builder per type then derives display, search and plain text and any
 * thumbnail. setContent goes the other way: on the window thread it empties the clipboard and
 * writes back the stored bytes of every accepted format, rebuilding a DROPFILES block for file
 * lists when needed, with formatIds supplying the name-to-id mapping on both paths.
 */
package biz.torsano.clipboard.platform.clipboard

import androidx.compose.ui.graphics.Color

import biz.torsano.clipboard.util.TextUtils
import biz.torsano.clipboard.util.ThumbnailGenerator
import biz.torsano.clipboard.domain.model.ClipboardCaptureResult
import biz.torsano.clipboard.domain.model.ClipboardData
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.domain.model.ContentType
import biz.torsano.clipboard.icons.JwtDecoder
import biz.torsano.clipboard.icons.ResourceLoader
import biz.torsano.clipboard.icons.RtfImageRenderer
import biz.torsano.clipboard.platform.ClipboardManager
import biz.torsano.clipboard.platform.other.WindowsDummyWindow

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.platform.win32.BaseTSD
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.win32.W32APIOptions

import java.awt.Image
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.apache.logging.log4j.LogManager

/**
 * Reads run on the dummy window's thread through executeOnWindowThreadWithResult, and writes run
 * there through postTask.
 */
@Suppress("SameParameterValue")
class WindowsClipboardManager : ClipboardManager {

    /**
     * JNA binding for shell32 functions beyond the stock Shell32 interface. It is loaded with the
     * default Win32 options, so string and char-buffer calls resolve to the wide-character
     * exports, and method names must match the exported names.
     */
    interface Shell32Ext : Shell32 {
        /**
         * Mirrors the native SHFILEINFO struct; JNA lays the fields out in the order getFieldOrder
         * gives, so that list and the field types must stay in step with the native layout.
         */
        class SHFILEINFO : Structure() {
            @JvmField var hIcon: WinDef.HICON? = null
            @JvmField var iIcon: Int = 0
            @JvmField var dwAttributes: Int = 0
            /**
             * The fixed 260- and 80-character arrays match the native buffer sizes; a different
             * length changes the struct size that callers pass as cbFileInfo.
             */
            @JvmField var szDisplayName: CharArray = CharArray(260)
            @JvmField var szTypeName: CharArray = CharArray(80)

            override fun getFieldOrder(): List<String> =
                listOf("hIcon", "iIcon", "dwAttributes", "szDisplayName", "szTypeName")
        }

        fun SHGetFileInfo(
            pszPath: String,
            dwFileAttributes: Int,
            psfi: SHFILEINFO,
            cbFileInfo: Int,
            uFlags: Int
        ): Long

        /**
         * With iFile -1 and a null buffer it returns the number of files in the drop. With a file
         * index and a null buffer it returns that path's length in characters without the
         * terminating NUL. With a buffer it copies the path and returns the characters copied.
         */
        fun DragQueryFile(hDrop: WinNT.HANDLE, iFile: Int, lpszFile: CharArray?, cch: Int): Int

        companion object {
            const val SHGFI_LARGEICON = 0x00000000
            const val SHGFI_ICON = 0x000000100

            /**
             * Loaded once, on first access to the companion object.
             */
            val INSTANCE: Shell32Ext = Native.load("shell32", Shell32Ext::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }
    }

    private val logger = LogManager.getLogger(WindowsClipboardManager::class.java)

    /**
     * IO-dispatched scope for reads triggered by notifications; the SupervisorJob keeps one failed
     * read, such as buildImageItem's exception, from cancelling the monitor job or later reads.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * replay = 1 hands each new collector the most recent capture at once; null is emitted when a
     * read yields no result, for example when OpenClipboard fails.
     */
    private val mutableFlow = MutableSharedFlow<ClipboardCaptureResult?>(replay = 1)
    private val changes = mutableFlow.asSharedFlow()

    /**
     * Set true when this manager writes the clipboard and set back to false after each update
     * notification is handled.
     */
    private var ignoreChanges = false
    private lateinit var monitorJob: Job
    /**
     * Last clipboard sequence number acted on; -1 makes the first notification count as a change.
     * It is read and written only inside synchronized(manager) in handleWindowMessage.
     */
    private var sequenceNumber = -1
    /**
     * Name-to-id table shared by reading and writing; registerFormats fills it once and
     * writeFormats adds names it registers on demand.
     */
    private val formatIds: MutableMap<String, Int> = mutableMapOf()

    /**
     * Registered at startup and also accepted by isWindowsCompatibleFormat when writing; several
     * entries are the spreadsheet markers that detectContentType searches for.
     */
    private val knownFormats = listOf(
        "HTML Format",
        "Rich Text Format",
        "OwnerLink",
        "Text",
        "UnicodeText",
        "CSV",
        "Comma Separated Values",
        "application/x-openoffice-embed-source-xml;windows_formatname=\"Star Embed Source (XML)\"",
        "DataObject",
        "ObjectLink",
        "Link Source Descriptor",
        "Link Source",
        "Ole Private Data",
        "Office Spreadsheet Solution",
        "application/x-openoffice-sylk;windows_formatname=\"Sylk\"",
        "application/x-openoffice-dif;windows_formatname=\"DIF\"",
        "application/x-openoffice-embed-source-xml;windows_formatname=\"Star Embed Source (XML)\"",
        "application/x-libreoffice-sheet",
        "application/x-msexcel"

    )

    /**
     * Shared hidden window: its handle is passed to OpenClipboard and receives WM_CLIPBOARDUPDATE,
     * and its thread runs every read and write here.
     */
    private val dummyWindow = WindowsDummyWindow.instance

    /**
     * Does nothing once formatIds is non-empty, so it can be called before every read.
     */
    private fun registerFormats() {
        if (formatIds.isEmpty()) {
            knownFormats.forEach { format ->
                val id = User32.INSTANCE.RegisterClipboardFormat(format)
                // RegisterClipboardFormat returns 0 on failure; such names stay out of the table,
                // and later lookups fall back to id 0 or the standard ids.
                if (id != 0) {
                    formatIds[format] = id
                }
            }

            // Predefined format ids are fixed by Windows and need no registration; they are stored
            // under CF_ names so builders look them up like registered ones.
            formatIds["CF_TEXT"] = 1
            formatIds["CF_UNICODETEXT"] = 13
            formatIds["CF_DIB"] = 8
            formatIds["CF_BITMAP"] = 2
            formatIds["CF_HDROP"] = 15
            formatIds["CF_LOCALE"] = 16
            formatIds["CF_ENHMETAFILE"] = 14
            formatIds["CF_METAFILEPICT"] = 3
            formatIds["CF_DIBV5"] = 17
        }
    }

    /**
     * Every caller gets the same shared flow; nothing arrives before startMonitoring has run
     * except what replay already holds.
     */
    override fun observeChanges(): Flow<ClipboardCaptureResult?> = changes

    override fun startMonitoring() {
        // Repeated calls do nothing while the job runs; the isInitialized check avoids an
        // exception before the first start.
        if (::monitorJob.isInitialized && monitorJob.isActive) return

        logger.info("Starting Windows clipboard monitoring...")

        // Register all formats first
        registerFormats()

        // Register the listener on the window thread
        if (dummyWindow.executeOnWindowThreadWithResult({
                // The call's result is nullable, so only an explicit true counts as success; on
                // failure no window proc or job is installed and monitoring stays off.
                registerListener(this)
            }) != true) {
            logger.error("Could not register clipboard listener")
            return
        }

        // Set up window proc
        dummyWindow.addWindowProc { hwnd, uMsg, wParam, lParam ->
            handleWindowMessage(this, hwnd, uMsg, wParam, lParam)
        }

        // Launch main job
        monitorJob = scope.launch {
            // Initial clipboard state
            mutableFlow.emit(buildCurrentItem(this@WindowsClipboardManager))

            // Keeps monitorJob active so the guard at the top of startMonitoring sees a running
            // monitor; captures come from the window proc, not from this loop.
            while (isActive) {
                delay(1000)
            }
        }
    }

    /**
     * Makes sure format ids exist, then runs the read on the window thread and returns its result.
     */
    private fun readCurrentClipboard(): ClipboardCaptureResult? {
        registerFormats()
        return dummyWindow.executeOnWindowThreadWithResult({
            readClipboard(this)
        })
    }

    /**
     * Must run on the window thread. Returns null when OpenClipboard fails, otherwise the
     * builder's result. The clipboard stays open through the builder call, which buildFileItem
     * relies on to fetch the HDROP handle again.
     */
    private fun readClipboardItem(): ClipboardCaptureResult? {
        val user32Ext = WindowsDummyWindow.User32Ext.INSTANCE
        if (!user32Ext.OpenClipboard(dummyWindow.getWindowHandle())) {
            val error = Kernel32.INSTANCE.GetLastError()
            logger.error("Cannot open clipboard: ${Kernel32Util.formatMessage(error)}")
            return null
        }

        return try {
            val formatData = mutableMapOf<Int, ByteArray?>()
            val capturedFormats = mutableMapOf<Int, String>()

            // Get source application info
            val appInfo = dummyWindow.getSourceApplicationInfo()
            // appInfo holds the source application name, its icon image and the window title; the
            // icon is converted to PNG bytes below.
            val sourceApp = appInfo.first
            val windowTitle = appInfo.third

            logger.debug("Source app: $sourceApp, Window title: $windowTitle")

            val iconBytes = appInfo.second?.let { toPngBytes(it) }

            // These names are stored verbatim as availableFormats on the result, separate from the
            // names recorded during enumeration below.
            val availableFormatNames = dummyWindow.getClipboardFormatNames()
            logger.debug("Available formats: ${availableFormatNames.joinToString(", ")}")

            // Capture raw data for ALL available formats first
            var format = 0
            // EnumClipboardFormats(0) yields the first format and each call with the previous id
            // yields the next; 0 ends the walk, whether the list is exhausted or the call failed.
            while (user32Ext.EnumClipboardFormats(format).also { format = it } != 0) {
                // Formats without a resolvable name are recorded as Format_<id>, for example
                // Format_50000, so every captured id has a name downstream.
                val formatName = dummyWindow.getClipboardFormatName(format) ?: "Format_$format"
                capturedFormats[format] = formatName

                // Bytes are copied now because clipboard handles are only usable while the
                // clipboard is open; formats whose handle cannot be locked map to null and are
                // dropped by the builders.
                val handle = user32Ext.GetClipboardData(format)
                if (handle != null) {
                    formatData[format] = readHandleBytes(handle)
                }
            }

            // The type is chosen from the format names alone, not from the byte content.
            val contentType = detectContentType(capturedFormats.values.toList())

            logger.debug("Determined content type: $contentType")

            // Build the result for the detected content type
            when (contentType) {
                // Every builder gets the same inputs; buildImageItem can itself fall back to
                // buildUnknownItem or throw.
                ContentType.TEXT -> buildTextItem(formatData, capturedFormats, sourceApp, iconBytes, windowTitle, availableFormatNames)
                ContentType.RICH_TEXT -> buildRichTextItem(formatData, capturedFormats, sourceApp, iconBytes, windowTitle, availableFormatNames)
                ContentType.HTML -> buildHtmlItem(formatData, capturedFormats, sourceApp, iconBytes, windowTitle, availableFormatNames)
                ContentType.FILES -> buildFileItem(formatData, capturedFormats, sourceApp, iconBytes, windowTitle, availableFormatNames)
                ContentType.IMAGE -> buildImageItem(formatData, capturedFormats, sourceApp, iconBytes, windowTitle, availableFormatNames)
                ContentType.SPREADSHEET -> buildSpreadsheetItem(formatData, capturedFormats, sourceApp, iconBytes, windowTitle, availableFormatNames)
                else -> buildUnknownItem(formatData, capturedFormats, sourceApp, iconBytes, windowTitle, availableFormatNames)
            }

        } finally {
            // Runs even when a builder throws, so this method does not leave the clipboard open
            // after a successful OpenClipboard.
            user32Ext.CloseClipboard()
        }
    }

    /**
     * Checks run top to bottom and the first hit wins. A spreadsheet copy that also offers HTML,
     * RTF and text is therefore typed SPREADSHEET, and files beat images, which beat RTF, HTML and
     * plain text. For example, a list with "HTML Format" and "CF_UNICODETEXT" but no spreadsheet,
     * file, bitmap or RTF name yields HTML.
     */
    private fun detectContentType(availableFormats: List<String>): ContentType =
        when {
            // These are case-insensitive substring tests, so any name that contains one of the
            // fragments anywhere marks a spreadsheet.
            availableFormats.any { it.contains("CSV", ignoreCase = true) ||
                    it.contains("Comma Separated Values", ignoreCase = true) ||
                    it.contains("Office Spreadsheet", ignoreCase = true) ||
                    it.contains("Excel", ignoreCase = true) ||
                    it.contains("Sylk", ignoreCase = true) ||
                    it.contains("DIF", ignoreCase = true) ||
                    it.contains("Star Embed Source", ignoreCase = true) ||
                    it.contains("x-libreoffice-sheet", ignoreCase = true) ||
                    it.contains("x-msexcel", ignoreCase = true)} -> ContentType.SPREADSHEET
            // Exact matches against CF_ names, which are present only if getClipboardFormatName
            // reports the predefined formats under those names.
            availableFormats.any { it == "CF_HDROP" } -> ContentType.FILES
            availableFormats.any { it.contains("bitmap", ignoreCase = true) || it == "CF_DIB" || it == "CF_DIBV5" } -> ContentType.IMAGE
            availableFormats.any { it.contains("Rich Text Format", ignoreCase = true) } -> ContentType.RICH_TEXT
            availableFormats.any { it.contains("HTML", ignoreCase = true) } -> ContentType.HTML
            availableFormats.any { it == "CF_UNICODETEXT" || it == "CF_TEXT" } -> ContentType.TEXT
            else -> ContentType.UNKNOWN
        }

    /**
     * JWT text is indexed by its decoded content when JwtDecoder can decode it; every other type,
     * and a JWT it cannot decode, is indexed by TextUtils.summarize.
     */
    private fun normalizeText(text: String, contentType: ContentType): String {
        val normalized = when (contentType) {
            ContentType.JWT_TOKEN -> JwtDecoder.decodeSearchableContent(text)
                ?: TextUtils.summarize(text)
            else -> TextUtils.summarize(text)
        }

        return normalized
    }

    /**
     * Narrows TEXT, HTML and RICH_TEXT to a more specific type based on the plain text;
     * SPREADSHEET, FILES, IMAGE and UNKNOWN come back unchanged.
     */
    private fun refineContentType(text: String, contentType: ContentType): ContentType {
        // Only text, html and rtf content is refined further
        if (contentType != ContentType.TEXT
            && contentType != ContentType.HTML
            && contentType != ContentType.RICH_TEXT) return contentType

        // The first matching test wins, so text that passes both isNumber and a later test is
        // typed NUMBER; reordering these checks changes how ambiguous text is classified.
        return when {
            TextUtils.isNumber(text) -> ContentType.NUMBER
            TextUtils.isIsoTimestamp(text) -> ContentType.ISO_DATE
            TextUtils.isJwt(text) -> ContentType.JWT_TOKEN
            TextUtils.isUrl(text) -> ContentType.URL
            TextUtils.isColor(text) -> ContentType.COLOR
            TextUtils.isCertificate(text) -> ContentType.CERTIFICATE
            TextUtils.isPrivateKey(text) -> ContentType.PEM_KEY
            else -> contentType
        }
    }

    /**
     * Plain-text capture: decodes the preferred text format, refines the type and stores every
     * captured format's bytes by name.
     */
    private fun buildTextItem(
        formatData: Map<Int, ByteArray?>,
        capturedFormats: Map<Int, String>,
        sourceApp: String,
        iconBytes: ByteArray?,
        windowTitle: String?,
        availableFormatNames: List<String>
    ): ClipboardCaptureResult {
        // Prefers the Unicode bytes and falls back to CF_TEXT; the ?: defaults apply only if
        // registerFormats has not filled the table.
        val textHandle = formatData[formatIds["CF_UNICODETEXT"] ?: 13]
            ?: formatData[formatIds["CF_TEXT"] ?: 1]

        val text = textHandle?.let {
            // Only bytes actually read from the Unicode entry are decoded as UTF-16.
            if(formatData[formatIds["CF_UNICODETEXT"] ?: 13] != null) {
                decodeUtf16(it)
            } else {
                // CF_TEXT is decoded as US-ASCII, so bytes above 0x7F become replacement
                // characters; trailing NULs from the terminator and the block's slack are trimmed.
                String(it, Charsets.US_ASCII).trimEnd('\u0000')
            }
        } ?: ""

        val contentType = ContentType.TEXT
        val refinedContentType = refineContentType(text, contentType)

        // Keys are format names, so two ids with the same name keep only the later bytes; this map
        // is what writeClipboard later writes back.
        val allFormatData = mutableMapOf<String, ByteArray>()
        formatData.forEach { (formatId, bytes) ->
            if (bytes != null) {
                val formatName = capturedFormats[formatId] ?: "Format_$formatId"
                allFormatData[formatName] = bytes
            }
        }

        // Falls back to the bundled unknown-app icon; the !! throws if that resource is missing.
        val appIcon = iconBytes ?: ResourceLoader.getUnknownAppBytes()!!

        return ClipboardCaptureResult(
            contentType = refinedContentType,
            formatData = ClipboardData(allFormatData),
            sourceApplication = sourceApp,
            sourceAppIcon = appIcon,
            windowTitle = windowTitle,
            displayText = TextUtils.truncate(text),
            searchable = normalizeText(text, refinedContentType),
            plainText = text,
            availableFormats = availableFormatNames
        )
    }

    /**
     * RTF capture: the RTF bytes feed the background-colour detection and the thumbnail renderer,
     * while display and search text come from the plain-text formats.
     */
    private fun buildRichTextItem(
        formatData: Map<Int, ByteArray?>,
        capturedFormats: Map<Int, String>,
        sourceApp: String,
        iconBytes: ByteArray?,
        windowTitle: String?,
        availableFormatNames: List<String>
    ): ClipboardCaptureResult {
        // When "Rich Text Format" is not registered, the lookup uses id 0, which enumeration never
        // records, so text ends up empty.
        val richTextHandle = formatData[formatIds["Rich Text Format"] ?: 0]

        // RTF markup is ASCII-based, so UTF-8 decoding keeps it readable for the renderer.
        val text = richTextHandle?.let {
            String(it, Charsets.UTF_8).trimEnd('\u0000')
        } ?: ""

        val unicodeFormat = formatIds["CF_UNICODETEXT"] ?: 13
        val textFormat = formatIds["CF_TEXT"] ?: 1

        // Unlike buildHtmlItem, this has no markup-stripping fallback, so a clipboard holding only
        // RTF yields empty plain text.
        val plainText = if (formatData.containsKey(unicodeFormat) && formatData[unicodeFormat] != null) {
            decodeUtf16(formatData[unicodeFormat]!!)
        } else if (formatData.containsKey(textFormat) && formatData[textFormat] != null) {
            String(formatData[textFormat]!!, Charsets.US_ASCII).trimEnd('\u0000')
        } else ""

        val contentType = ContentType.RICH_TEXT
        val refinedContentType = refineContentType(plainText, contentType)

        // Render RTF thumbnail
        val backgroundColor = RtfImageRenderer.detectBackgroundColor(text, Color.White)
        // Any renderer failure leaves the item without a thumbnail instead of failing the capture.
        val thumbnailBytes = try {
            RtfImageRenderer.renderRtf(text, backgroundColor)
        } catch (_: Exception) { null }

        val allFormatData = mutableMapOf<String, ByteArray>()
        formatData.forEach { (formatId, bytes) ->
            if (bytes != null) {
                val formatName = capturedFormats[formatId] ?: "Format_$formatId"
                allFormatData[formatName] = bytes
            }
        }

        val appIcon = iconBytes ?: ResourceLoader.getUnknownAppBytes()!!

        return ClipboardCaptureResult(
            contentType = refinedContentType,
            formatData = ClipboardData(allFormatData),
            sourceApplication = sourceApp,
            sourceAppIcon = appIcon,
            windowTitle = windowTitle,
            bgColor = backgroundColor,
            displayText = TextUtils.truncate(plainText),
            searchable = normalizeText(plainText, refinedContentType),
            thumbnail = thumbnailBytes,
            plainText = plainText,
            availableFormats = availableFormatNames
        )
    }

    /**
     * HTML capture: extracts the fragment from the clipboard HTML block and uses the plain-text
     * formats, or the tag-stripped fragment, as the item's text.
     */
    private fun buildHtmlItem(
        formatData: Map<Int, ByteArray?>,
        capturedFormats: Map<Int, String>,
        sourceApp: String,
        iconBytes: ByteArray?,
        windowTitle: String?,
        availableFormatNames: List<String>
    ): ClipboardCaptureResult {
        val htmlHandle = formatData[formatIds["HTML Format"] ?: 0]

        val text = htmlHandle?.let {
            val htmlString = String(it, Charsets.UTF_8).trimEnd('\u0000')
            // The HTML clipboard header gives StartFragment and EndFragment as byte offsets; the
            // lazy match pairs the first StartFragment with the first EndFragment after it.
            val startFragmentSearch = Regex("StartFragment:(\\d+).*?EndFragment:(\\d+)", RegexOption.DOT_MATCHES_ALL)
            val match = startFragmentSearch.find(htmlString)
            match?.let { m ->
                try {
                    val startIndex = m.groupValues[1].toInt()
                    val endIndex = m.groupValues[2].toInt()

                    // Fragment offsets are byte offsets into the raw data
                    if (startIndex >= 0 && endIndex <= it.size && startIndex < endIndex) {
                        // Offsets index the raw bytes, not the decoded string, because UTF-8
                        // characters can span several bytes; for example, StartFragment:157 and
                        // EndFragment:200 take bytes 157 to 199, 43 bytes in all.
                        String(it.copyOfRange(startIndex, endIndex), Charsets.UTF_8)
                    } else {
                        // Out-of-range or reversed offsets, and numbers too large for toInt
                        // (caught below), keep the whole block including its header.
                        htmlString // Return full string if indices are invalid
                    }
                } catch (_: Exception) {
                    htmlString
                }
            } ?: htmlString
        } ?: ""

        val unicodeFormat = formatIds["CF_UNICODETEXT"] ?: 13
        val textFormat = formatIds["CF_TEXT"] ?: 1

        val plainText = if (formatData.containsKey(unicodeFormat) && formatData[unicodeFormat] != null) {
            decodeUtf16(formatData[unicodeFormat]!!)
        } else if (formatData.containsKey(textFormat) && formatData[textFormat] != null) {
            String(formatData[textFormat]!!, Charsets.US_ASCII).trimEnd('\u0000')
        } else if (text.isNotEmpty()) {
            // Last resort: removes everything between angle brackets, so "<b>Hi</b>" becomes "Hi";
            // entities are left as they are.
            text.replace(Regex("<[^>]*>"), "")
        } else ""

        val contentType = ContentType.HTML
        val refinedContentType = refineContentType(plainText, contentType)

        val allFormatData = mutableMapOf<String, ByteArray>()
        formatData.forEach { (formatId, bytes) ->
            if (bytes != null) {
                val formatName = capturedFormats[formatId] ?: "Format_$formatId"
                allFormatData[formatName] = bytes
            }
        }

        val appIcon = iconBytes ?: ResourceLoader.getUnknownAppBytes()!!

        return ClipboardCaptureResult(
            contentType = refinedContentType,
            formatData = ClipboardData(allFormatData),
            sourceApplication = sourceApp,
            sourceAppIcon = appIcon,
            windowTitle = windowTitle,
            displayText = TextUtils.truncate(plainText),
            searchable = normalizeText(plainText, refinedContentType),
            plainText = plainText,
            availableFormats = availableFormatNames
        )
    }

    /**
     * File-list capture: reads the paths from the live HDROP handle and joins them with ", " for
     * display, search and plain text.
     */
    private fun buildFileItem(
        formatData: Map<Int, ByteArray?>,
        capturedFormats: Map<Int, String>,
        sourceApp: String,
        iconBytes: ByteArray?,
        windowTitle: String?,
        availableFormatNames: List<String>
    ): ClipboardCaptureResult {
        val hdropFormat = formatIds["CF_HDROP"] ?: 15
        // The copied bytes only decide whether to try; DragQueryFile needs the real HDROP handle,
        // so the handle is fetched again while readClipboardItem still holds the clipboard open.
        val cf_dropped = formatData[hdropFormat]

        val filePathsList = mutableListOf<String>()
        if (cf_dropped != null) {
            try {
                val clipDataHandle = WindowsDummyWindow.User32Ext.INSTANCE.GetClipboardData(hdropFormat)
                if (clipDataHandle != null) {
                    // Index -1 asks for the file count; a count of 0 leaves the list empty.
                    val fileCount =
                        Shell32Ext.INSTANCE.DragQueryFile(clipDataHandle, -1, null, 0)
                    if (fileCount > 0) {
                        for (i in 0 until fileCount) {
                            // The length query excludes the terminating NUL, hence + 1; a
                            // 10-character path needs an 11-character buffer.
                            val bufferSize =
                                Shell32Ext.INSTANCE.DragQueryFile(clipDataHandle, i, null, 0) + 1

                            val charArray = CharArray(bufferSize)

                            val result = Shell32Ext.INSTANCE.DragQueryFile(clipDataHandle, i, charArray, bufferSize)
                            if (result > 0) {
                                // Native.toString stops at the first NUL, so the terminator is not
                                // part of the path.
                                val filePath = Native.toString(charArray)
                                filePathsList.add(filePath)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                logger.error("Error reading file list: ${e.message}")
            }
        }

        val allFormatData = mutableMapOf<String, ByteArray>()
        formatData.forEach { (formatId, bytes) ->
            if (bytes != null) {
                val formatName = capturedFormats[formatId] ?: "Format_$formatId"
                allFormatData[formatName] = bytes
            }
        }

        val appIcon = iconBytes ?: ResourceLoader.getUnknownAppBytes()!!

        // For example, ["C:\a.txt", "C:\b.txt"] becomes "C:\a.txt, C:\b.txt"; filePaths keeps the
        // separate entries.
        val fileList = filePathsList.joinToString(", ")

        return ClipboardCaptureResult(
            contentType = ContentType.FILES,
            formatData = ClipboardData(allFormatData),
            sourceApplication = sourceApp,
            sourceAppIcon = appIcon,
            displayText = TextUtils.truncate(fileList),
            searchable = fileList,
            plainText = fileList,
            filePaths = filePathsList,
            availableFormats = availableFormatNames
        )
    }

    /**
     * Image capture from CF_DIB: decodes the DIB, records its size as text and builds a thumbnail
     * from its PNG encoding.
     */
    private fun buildImageItem(
        formatData: Map<Int, ByteArray?>,
        capturedFormats: Map<Int, String>,
        sourceApp: String,
        iconBytes: ByteArray?,
        windowTitle: String?,
        availableFormatNames: List<String>
    ): ClipboardCaptureResult {
        // Only CF_DIB is read, even when detection chose IMAGE because of CF_DIBV5 or a format
        // whose name contains "bitmap".
        val cfDib = formatData[formatIds["CF_DIB"] ?: 8]
        if (cfDib != null) {
            // When the DIB cannot be decoded, for example at 8 bits or under 40 bytes, the item
            // is recorded as unknown data instead.
            val bufferedImage = dibToImage(cfDib)
                ?: return buildUnknownItem(formatData, capturedFormats, sourceApp, iconBytes, windowTitle, availableFormatNames)
            // Null when PNG encoding fails; the item is still produced, only without a thumbnail.
            val imageBytes = toPngBytes(bufferedImage)

            // A 1920 by 1080 DIB gives "Image: 1920x1080", which also serves as search and plain
            // text.
            val displayText = "Image: ${bufferedImage.width}x${bufferedImage.height}"

            val allFormatData = mutableMapOf<String, ByteArray>()
            formatData.forEach { (formatId, bytes) ->
                if (bytes != null) {
                    val formatName = capturedFormats[formatId] ?: "Format_$formatId"
                    allFormatData[formatName] = bytes
                }
            }

            val appIcon = iconBytes ?: ResourceLoader.getUnknownAppBytes()!!

            return ClipboardCaptureResult(
                contentType = ContentType.IMAGE,
                formatData = ClipboardData(allFormatData),
                sourceApplication = sourceApp,
                sourceAppIcon = appIcon,
                displayText = displayText,
                searchable = displayText,
                thumbnail = if (imageBytes != null) {
                    ThumbnailGenerator.createThumbnail(
                        imageBytes
                    )
                } else null,
                plainText = displayText,
                availableFormats = availableFormatNames
            )
        }
        // Reached when no CF_DIB bytes were captured; the exception leaves readClipboardItem after
        // its finally block closes the clipboard.
        throw Exception("No Image Data Found")
    }

    /**
     * Spreadsheet capture: the text formats become display and search text, and every captured
     * format's bytes are kept so the data can be written back.
     */
    private fun buildSpreadsheetItem(
        formatData: Map<Int, ByteArray?>,
        capturedFormats: Map<Int, String>,
        sourceApp: String,
        iconBytes: ByteArray?,
        windowTitle: String?,
        availableFormatNames: List<String>
    ): ClipboardCaptureResult {
        val unicodeFormat = formatIds["CF_UNICODETEXT"] ?: 13
        val textFormat = formatIds["CF_TEXT"] ?: 1

        val text = if (formatData.containsKey(unicodeFormat) && formatData[unicodeFormat] != null) {
            decodeUtf16(formatData[unicodeFormat]!!)
        } else if (formatData.containsKey(textFormat) && formatData[textFormat] != null) {
            String(formatData[textFormat]!!, Charsets.US_ASCII).trimEnd('\u0000')
        } else ""

        // The HTML fragment is extracted but not used for spreadsheet items
        val htmlFormat = formatIds["HTML Format"] ?: 0
        // Runs the same fragment extraction as buildHtmlItem, with the same offset checks; its
        // result does not feed the returned item.
        if (formatData.containsKey(htmlFormat) && formatData[htmlFormat] != null) {
            val htmlBytes = formatData[htmlFormat]!!
            val htmlString = String(htmlBytes, Charsets.UTF_8).trimEnd('\u0000')
            val match = Regex("StartFragment:(\\d+).*?EndFragment:(\\d+)", RegexOption.DOT_MATCHES_ALL).find(htmlString)
            @Suppress("UNUSED_VARIABLE")
            val htmlText = match?.let { result ->
                try {
                    val startIndex = result.groupValues[1].toInt()
                    val endIndex = result.groupValues[2].toInt()
                    if (startIndex >= 0 && endIndex <= htmlBytes.size && startIndex < endIndex) {
                        String(htmlBytes.copyOfRange(startIndex, endIndex), Charsets.UTF_8)
                    } else {
                        htmlString
                    }
                } catch (_: Exception) {
                    htmlString
                }
            } ?: htmlString
        }

        // refineContentType returns SPREADSHEET unchanged, so a copied cell holding a URL or
        // number stays SPREADSHEET.
        val contentType = ContentType.SPREADSHEET
        val refinedContentType = refineContentType(text, contentType)

        val allFormatData = mutableMapOf<String, ByteArray>()
        formatData.forEach { (formatId, bytes) ->
            if (bytes != null) {
                val formatName = capturedFormats[formatId] ?: "Format_$formatId"
                allFormatData[formatName] = bytes
            }
        }

        val appIcon = iconBytes ?: ResourceLoader.getUnknownAppBytes()!!

        return ClipboardCaptureResult(
            contentType = refinedContentType,
            formatData = ClipboardData(allFormatData),
            sourceApplication = sourceApp,
            sourceAppIcon = appIcon,
            windowTitle = windowTitle,
            displayText = TextUtils.truncate(text),
            searchable = normalizeText(text, refinedContentType),
            plainText = text,
            availableFormats = availableFormatNames
        )
    }

    /**
     * Used for unrecognised format sets and undecodable images; it takes any text format, or else
     * a label listing the captured format names.
     */
    private fun buildUnknownItem(
        formatData: Map<Int, ByteArray?>,
        capturedFormats: Map<Int, String>,
        sourceApp: String,
        iconBytes: ByteArray?,
        windowTitle: String?,
        availableFormatNames: List<String>
    ): ClipboardCaptureResult {
        val unicodeFormat = formatIds["CF_UNICODETEXT"] ?: 13
        val textFormat = formatIds["CF_TEXT"] ?: 1

        val text = if (formatData.containsKey(unicodeFormat) && formatData[unicodeFormat] != null) {
            decodeUtf16(formatData[unicodeFormat]!!)
        } else if (formatData.containsKey(textFormat) && formatData[textFormat] != null) {
            String(formatData[textFormat]!!, Charsets.US_ASCII).trimEnd('\u0000')
        } else {
            // Formats named "Format_50000" and "DataObject" give "[Unknown Data: Format_50000,
            // DataObject]".
            val formatNames = capturedFormats.values.joinToString(", ")
            "[Unknown Data: $formatNames]"
        }

        val contentType = ContentType.UNKNOWN
        // UNKNOWN is not refined, so this stays UNKNOWN even when the text looks like a URL.
        val refinedContentType = refineContentType(text, contentType)

        val allFormatData = mutableMapOf<String, ByteArray>()
        formatData.forEach { (formatId, bytes) ->
            if (bytes != null) {
                val formatName = capturedFormats[formatId] ?: "Format_$formatId"
                allFormatData[formatName] = bytes
            }
        }

        val appIcon = iconBytes ?: ResourceLoader.getUnknownAppBytes()!!

        return ClipboardCaptureResult(
            contentType = refinedContentType,
            formatData = ClipboardData(allFormatData),
            sourceApplication = sourceApp,
            sourceAppIcon = appIcon,
            displayText = TextUtils.truncate(text),
            searchable = normalizeText(text, refinedContentType),
            plainText = text,
            availableFormats = availableFormatNames
        )
    }

    /**
     * Converts an AWT Image to PNG bytes, drawing non-buffered images into a new ARGB image first.
     * It returns null on any failure, including an image whose size is not yet known: getWidth
     * returns -1, which BufferedImage rejects.
     */
    private fun toPngBytes(image: Image): ByteArray? {
        return try {
            val bufferedImage = when (image) {
                is BufferedImage -> image
                else -> {
                    val buffered = BufferedImage(
                        image.getWidth(null),
                        image.getHeight(null),
                        BufferedImage.TYPE_INT_ARGB
                    )
                    val g2d = buffered.createGraphics()
                    g2d.drawImage(image, 0, 0, null)
                    g2d.dispose()
                    buffered
                }
            }

            val baos = ByteArrayOutputStream()
            ImageIO.write(bufferedImage, "png", baos)
            baos.toByteArray()
        } catch (e: Exception) {
            logger.error("Failed to convert icon to bytes: ${e.message}")
            null
        }
    }

    /**
     * Returns at once; the write runs later on the window thread, and failures are only logged.
     */
    override fun setContent(item: ClipboardItem) {
        dummyWindow.postTask<Unit> {
            writeContent(this, item)
        }
    }

    /**
     * Replaces the whole clipboard with the item's stored formats; it runs on the window thread
     * whose handle opens the clipboard.
     */
    private fun writeClipboard(item: ClipboardItem) {
        // The next update notification handled in handleWindowMessage clears this flag again.
        ignoreChanges = true

        val user32Ext = WindowsDummyWindow.User32Ext.INSTANCE

        if (!user32Ext.OpenClipboard(dummyWindow.getWindowHandle())) {
            val error = Kernel32.INSTANCE.GetLastError()
            logger.error("Cannot open clipboard: ${Kernel32Util.formatMessage(error)}")
            return
        }

        try {
            // Empties the clipboard and makes the opening window its owner, which SetClipboardData
            // needs before formats are added.
            user32Ext.EmptyClipboard()

            // Stored format data is required
            if (item.formatData.data.isEmpty()) {
                throw Exception("No format data available")
            }

            // Write all stored formats directly
            writeFormats(item.formatData.data)

        } catch (e: Exception) {
            logger.error("Error setting clipboard content: ${e.message}")
            e.printStackTrace()
        } finally {
            user32Ext.CloseClipboard()
        }
    }

    /**
     * Writes each accepted format in three steps: CF_HDROP first, possibly rebuilt, then every
     * other format by its id, then the preferred text format.
     */
    private fun writeFormats(formatData: Map<String, ByteArray>) {
        logger.debug("Setting stored formats to clipboard: ${formatData.keys.joinToString(", ")}")

        // Keep only formats that can be written on Windows
        val windowsCompatibleData = formatData.filterKeys { isWindowsCompatibleFormat(it) }
        logger.debug("Filtered to Windows-compatible formats: ${windowsCompatibleData.keys.joinToString(", ")}")

        // Stored HDROP bytes either start with a DROPFILES header or are bare NUL-separated UTF-16
        // paths; the header's first field tells the two apart.
        val cfHdropData = windowsCompatibleData["CF_HDROP"]
        if (cfHdropData != null) {
            // A DROPFILES header begins with its offset to the path list, 20 here; the bytes 14 00
            // 00 00 read little-endian give 20.
            if (cfHdropData.size >= 20 && ByteBuffer.wrap(cfHdropData).order(ByteOrder.LITTLE_ENDIAN).getInt(0) == 20) {
                setClipboardBytes(15, cfHdropData)
            } else {
                logger.debug("CF_HDROP data appears to be in simple format, reconstructing as proper DROPFILES")

                // Try to extract file paths and reconstruct proper DROPFILES
                val textContent = decodeUtf16(cfHdropData)
                // "C:\a", a NUL, then "C:\b" splits into ["C:\a", "C:\b"]; empty pieces from
                // doubled or trailing NULs are dropped.
                val possiblePaths = textContent.split('\u0000').filter { it.isNotEmpty() }

                if (possiblePaths.isNotEmpty()) {
                    try {
                        // writeFileList throws when allocation or SetClipboardData fails, which
                        // sends control to the raw-bytes fallback.
                        writeFileList(possiblePaths)
                        logger.debug("Successfully set proper CF_HDROP format")
                    } catch (e: Exception) {
                        logger.error("Failed to set proper CF_HDROP format: ${e.message}")
                        // fallback - set it as simple raw data
                        setClipboardBytes(15, cfHdropData)
                    }
                } else {
                    setClipboardBytes(15, cfHdropData)
                }
            }
        }

        // Set all other formats
        windowsCompatibleData.forEach { (formatName, bytes) ->
            if (formatName != "CF_HDROP") {
                try {
                    // Predefined formats use their fixed ids; other names use the cached id or are
                    // registered now and cached, and 0 means registration failed, so the format is
                    // skipped.
                    val formatId = when (formatName) {
                        "CF_TEXT" -> 1
                        "CF_UNICODETEXT" -> 13
                        "CF_DIB" -> 8
                        "CF_BITMAP" -> 2
                        "CF_LOCALE" -> 16
                        "CF_ENHMETAFILE" -> 14
                        "CF_METAFILEPICT" -> 3
                        "CF_DIBV5" -> 17
                        else -> formatIds[formatName] ?: User32
                            .INSTANCE
                            .RegisterClipboardFormat(formatName).also {
                                if (it != 0) formatIds[formatName] = it
                            }
                    }

                    if (formatId != 0) {
                        setClipboardBytes(formatId, bytes)
                    }
                } catch (e: Exception) {
                    logger.error("Error setting format $formatName: ${e.message}")
                }
            }
        }

        // Handle text formats - preference for unicode
        val unicodeText = windowsCompatibleData["CF_UNICODETEXT"]
        // Unicode text wins when both text formats are stored; CF_TEXT is set here only when no
        // Unicode bytes exist.
        if (unicodeText != null) {
            setClipboardBytes(13, unicodeText)
        } else {
            windowsCompatibleData["CF_TEXT"]?.let {
                setClipboardBytes(1, it)
            }
        }
    }

    /**
     * Copies the bytes into a new moveable global block and hands it to the clipboard. On success
     * the system owns the block, so it is freed here only when locking or SetClipboardData fails.
     */
    private fun setClipboardBytes(format: Int, data: ByteArray) {
        val kernel32Ext = Kernel32Ext.INSTANCE

        // Clipboard data must be in GMEM_MOVEABLE memory; SetClipboardData takes the handle, not a
        // pointer.
        val hGlobal = kernel32Ext.GlobalAlloc(Kernel32Ext.GMEM_MOVEABLE, BaseTSD.SIZE_T(data.size.toLong()))
            ?: run {
                logger.error("Failed to allocate memory for format $format")
                return
            }

        val lockedMemory = kernel32Ext.GlobalLock(hGlobal)
            ?: run {
                kernel32Ext.GlobalFree(hGlobal)
                logger.error("Failed to lock memory for format $format")
                return
            }

        try {
            // The unlock is in finally, so the block is not left locked even if the copy throws.
            lockedMemory.write(0, data, 0, data.size)
        } finally {
            kernel32Ext.GlobalUnlock(hGlobal)
        }

        if (WindowsDummyWindow.User32Ext.INSTANCE.SetClipboardData(format, hGlobal) == null) {
            kernel32Ext.GlobalFree(hGlobal)
            val error = Kernel32Util.getLastErrorMessage()
            logger.error("Failed to set clipboard data for format $format: $error")
        }
    }

    /**
     * Builds a CF_HDROP block: a 20-byte DROPFILES header with fWide set, then each path in
     * UTF-16LE with a NUL after it. The list ends with an extra empty NUL, which this size
     * includes.
     */
    private fun writeFileList(files: List<String>) {
        // An empty list writes nothing and leaves CF_HDROP unset.
        if (files.isEmpty()) return

        // DROPFILES header size
        val headerSize = 20

        // Each path as UTF-16LE followed by a null character
        val pathBytes = files.map { it.toByteArray(Charsets.UTF_16LE) + ByteArray(2) }
        // Two paths of 3 and 4 characters give 20 + (6+2) + (8+2) + 2 = 40 bytes.
        val totalSize = headerSize + pathBytes.sumOf { it.size } + 2

        val kernel32Ext = Kernel32Ext.INSTANCE

        // Failures throw Win32Exception with the last error code, so writeFormats can fall back to
        // raw bytes.
        val hGlobal = kernel32Ext.GlobalAlloc(Kernel32Ext.GMEM_MOVEABLE,
            BaseTSD.SIZE_T(totalSize.toLong())
        ) ?: throw Win32Exception(Kernel32.INSTANCE.GetLastError())

        val lockedMemory = kernel32Ext.GlobalLock(hGlobal)
            ?: run {
                kernel32Ext.GlobalFree(hGlobal)
                throw Win32Exception(Kernel32.INSTANCE.GetLastError())
            }

        try {
            // DROPFILES header, Windows API is little endian
            lockedMemory.setInt(0, 20)  // size of DROPFILES header
            lockedMemory.setInt(4, 0)   // Pt.x
            lockedMemory.setInt(8, 0)   // Pt.y
            lockedMemory.setInt(12, 0)  // fNC (FALSE)
            lockedMemory.setInt(16, 1)  // fWide (TRUE)

            // Paths start right after the 20-byte header, at the offset stored in the header's
            // first field.
            var offset = 20
            for (bytes in pathBytes) {
                lockedMemory.write(offset.toLong(), bytes, 0, bytes.size)
                offset += bytes.size
            }
            // With the 40-byte example above, the paths fill offsets 20 to 37 and this writes the
            // closing empty string at 38.
            lockedMemory.setShort(offset.toLong(), 0) // final empty terminator
        } finally {
            kernel32Ext.GlobalUnlock(hGlobal)
        }

        // Ownership passes to the system only on success; otherwise the block is freed before
        // throwing.
        if (WindowsDummyWindow.User32Ext.INSTANCE.SetClipboardData(15, hGlobal) == null) {
            kernel32Ext.GlobalFree(hGlobal)
            throw Win32Exception(Kernel32.INSTANCE.GetLastError())
        }
    }

    /**
     * Copies the full contents of a global memory handle. It returns null for a null handle, for a
     * handle GlobalLock rejects, or for a zero size.
     */
    private fun readHandleBytes(handle: WinNT.HANDLE): ByteArray? {
        if (Pointer.nativeValue(handle.pointer) == 0L) return null

        val pointer = Kernel32Ext.INSTANCE.GlobalLock(handle) ?: return null
        return try {
            // GlobalSize reports the block's size, which can exceed the data written, so text
            // decoders elsewhere trim trailing NULs.
            val size = Kernel32Ext.INSTANCE.GlobalSize(handle).toInt()
            if (size <= 0) null else pointer.getByteArray(0, size)
        } finally {
            Kernel32Ext.INSTANCE.GlobalUnlock(handle)
        }
    }

    /**
     * Decodes a packed DIB (an info header followed by pixels) into a BufferedImage. It returns
     * null for a block under 40 bytes, an unsupported depth or any exception.
     */
    private fun dibToImage(dibData: ByteArray): BufferedImage? {
        return try {
            if (dibData.size < 40) return null

            val buffer = ByteBuffer.wrap(dibData).order(ByteOrder.LITTLE_ENDIAN)

            // Header fields are read little-endian at fixed offsets: size at 0, width at 4, height
            // at 8 and bit count at 14.
            val headerSize = buffer.getInt(0)
            val width = buffer.getInt(4)
            val height = buffer.getInt(8)
            buffer.getShort(12) // planes
            val bitCount = buffer.getShort(14).toInt()
            // With BI_BITFIELDS and a 40-byte header, three colour masks follow the header.
            val compression = buffer.getInt(16) // compression

            // Only 24- and 32-bit pixels are unpacked below; other depths return null.
            if (bitCount != 24 && bitCount != 32) {
                logger.debug("Unsupported bit depth: $bitCount")
                return null
            }

            // A negative height marks a top-down DIB; the image always gets the positive row
            // count.
            val absHeight = abs(height)

            // Unpacking
            val image = BufferedImage(width, absHeight,
                if (bitCount == 32) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB)

            // Rows are padded to a multiple of 4 bytes. Width 3 at 24 bits gives rowSize 9 and
            // padding 3, a 12-byte stride, while 32-bit rows never need padding.
            val bytesPerPixel = bitCount / 8
            val rowSize = width * bytesPerPixel
            val padding = (4 - rowSize % 4) % 4

            // palette if indexed
            val paletteSize = if (bitCount <= 8) (1 shl bitCount) * 4 else 0
            // A 40-byte header with compression 3 gives pixelStart 40 + 12 = 52; a larger header
            // with no masks after it starts the pixels right after the header.
            val maskSize = if (compression == 3 && headerSize == 40) 12 else 0
            val pixelStart = headerSize + paletteSize + maskSize

            // For positive height (BMP) bottom up and negative height would be top down
            val isTopDown = height < 0

            for (y in 0 until absHeight) {
                // Bottom-up DIBs store the last image row first, so output row y reads source row
                // absHeight - 1 - y; with height 4, y = 0 reads source row 3.
                val srcY = if (isTopDown) y else (absHeight - 1 - y)
                val rowStart = pixelStart + srcY * (rowSize + padding)

                for (x in 0 until width) {
                    val pixelOffset = rowStart + x * bytesPerPixel
                    // Pixels past the end of a short buffer are skipped and stay zero, which is
                    // transparent for ARGB and black for RGB.
                    if (pixelOffset + bytesPerPixel <= dibData.size) {
                        // Pixels are stored blue, green, red, with alpha as the fourth byte at 32
                        // bits; the alpha is used as stored, and 24-bit pixels are opaque.
                        val b = dibData[pixelOffset].toInt() and 0xFF
                        val g = dibData[pixelOffset + 1].toInt() and 0xFF
                        val r = dibData[pixelOffset + 2].toInt() and 0xFF
                        val a = if (bytesPerPixel == 4) dibData[pixelOffset + 3].toInt() and 0xFF else 255

                        // Packs the channels into an ARGB int; TYPE_INT_RGB images ignore the
                        // alpha byte.
                        val rgb = (a shl 24) or (r shl 16) or (g shl 8) or b
                        image.setRGB(x, y, rgb)
                    }
                }
            }

            image
        } catch (e: Exception) {
            logger.error("Error converting DIB to BufferedImage: ${e.message}")
            null
        }
    }

    /**
     * Decodes UTF-16LE clipboard text. It drops a leading FF FE byte-order mark, pads an odd
     * length with one zero byte (5 bytes become 6), then trims trailing NUL and BOM characters.
     */
    private fun decodeUtf16(bytes: ByteArray): String {
        if (bytes.isEmpty()) return ""

        val data = when {
            bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() -> {
                bytes.drop(2).toByteArray() // remove BOM
            }

            bytes.size % 2 != 0 -> {
                bytes + byteArrayOf(0x00)
            }

            else -> bytes
        }

        return try {
            String(data, Charsets.UTF_16LE).trimEnd('\u0000', '\uFEFF')
        } catch (e: Exception) {
            // The fallback decodes the original bytes, BOM included, as UTF-8.
            logger.warn("UTF-16LE decoding failed, falling back to UTF-8: ${e.message}")
            String(bytes, Charsets.UTF_8).trimEnd('\u0000')
        }
    }

    /**
     * Decides which stored format names writeFormats may put back. The explicit true and false
     * entries are checked before the registered-name and knownFormats lookups, so the listed names
     * from other platforms are rejected even if registered.
     */
    private fun isWindowsCompatibleFormat(formatName: String): Boolean {
        return when {
            // Formats that are always written
            formatName == "CF_ENHMETAFILE" -> true
            formatName == "HTML Format" -> true
            formatName == "Ole Private Data" -> true
            formatName == "ObjectLink" -> true
            formatName == "DataObject" -> true
            formatName == "CSV" || formatName == "Comma Separated Values" -> true
            formatName == "CF_METAFILEPICT" -> true
            formatName == "Rich Text Format" -> true
            formatName == "CF_BITMAP" -> true
            formatName == "CF_DIBV5" -> true
            formatName == "CF_HDROP" -> true
            formatName == "CF_UNICODETEXT" -> true
            formatName == "CF_TEXT" -> true
            formatName == "CF_LOCALE" -> true
            formatName == "CF_DIB" -> true
            formatName == "OwnerLink" -> true

            // Formats that are never written
            formatName == "text/uri-list" -> false
            formatName == "public.utf8-plain-text" -> false
            formatName == "text/plain;charset=utf-8" -> false
            formatName == "public.file-url" -> false
            formatName == "application/x-file-list" -> false
            formatName == "NSFilenamesPboardType" -> false

            // Other names pass only if they are in formatIds or knownFormats, so capture-time
            // fallback names such as Format_50000 are dropped.
            formatIds.containsKey(formatName) -> true
            isKnownFormat(formatName) -> true
            else -> false
        }
    }

    private fun isKnownFormat(formatName: String): Boolean {
        return knownFormats.contains(formatName)
    }

    /**
     * Adds the kernel32 global-memory functions used for clipboard blocks to JNA's Kernel32
     * binding.
     */
    @Suppress("FunctionName")
    interface Kernel32Ext : Kernel32 {
        fun GlobalAlloc(uFlags: Int, dwBytes: BaseTSD.SIZE_T): WinNT.HANDLE?
        fun GlobalLock(hMem: WinNT.HANDLE): Pointer?
        fun GlobalUnlock(hMem: WinNT.HANDLE): Boolean
        /**
         * SIZE_T is pointer-sized; readHandleBytes narrows it with toInt.
         */
        fun GlobalSize(hMem: WinNT.HANDLE): BaseTSD.SIZE_T
        fun GlobalFree(hMem: WinNT.HANDLE): WinNT.HANDLE?

        companion object {
            const val GMEM_MOVEABLE = 0x0002
            const val GMEM_ZEROINIT  = 0x0040

            val INSTANCE: Kernel32Ext = Native.load(
                "kernel32",
                Kernel32Ext::class.java,
                W32APIOptions.DEFAULT_OPTIONS
            )
        }
    }

    /**
     * Static helpers that take the manager explicitly. startMonitoring, setContent and
     * readCurrentClipboard reach the instance's private members through them from callbacks run on
     * the window thread.
     */
    companion object {
        /**
         * Runs on the window thread. Returns false when the window has no handle yet or
         * AddClipboardFormatListener fails, and logs the Win32 error in the second case.
         */
        private fun registerListener(manager: WindowsClipboardManager): Boolean {
            val windowHandle = manager.dummyWindow.getWindowHandle() ?: return false
            manager.logger.debug("Adding clipboard format listener to window: ${windowHandle.pointer}")
            val success = WindowsDummyWindow.User32Ext.INSTANCE
                .AddClipboardFormatListener(windowHandle)
            if (!success) {
                val error = Kernel32.INSTANCE.GetLastError()
                manager.logger.error("Failed to add clipboard format listener: ${Kernel32Util.formatMessage(error)}")
            }
            return success
        }

        /**
         * Window-proc hook that handles WM_CLIPBOARDUPDATE and returns null for every other
         * message.
         */
        private fun handleWindowMessage(manager: WindowsClipboardManager, hwnd: WinDef.HWND, uMsg: Int, wParam: WinDef.WPARAM, lParam: WinDef.LPARAM): WinDef.LRESULT? {
            return when (uMsg) {
                WindowsDummyWindow.User32Ext.WM_CLIPBOARDUPDATE -> {
                    manager.logger.debug("Received clipboard update notification")

                    // The read runs in a coroutine so the window proc returns at once;
                    // buildCurrentItem then sends the read itself back to the window thread.
                    manager.scope.launch {
                        val currentSequence = WindowsDummyWindow.User32Ext.INSTANCE.GetClipboardSequenceNumber()

                        // Reads and updates sequenceNumber under one lock, so two notifications
                        // for the same change emit only once. A previous value of 41 with a
                        // current value of 42 emits and stores 42; a second notification seeing 42
                        // emits nothing.
                        val previousSequence = synchronized(manager) {
                            manager.sequenceNumber.also { if (it != currentSequence) manager.sequenceNumber = currentSequence }
                        }
                        if (currentSequence != previousSequence) {
                            manager.logger.debug("Clipboard sequence changed: $previousSequence -> $currentSequence")

                            manager.mutableFlow.emit(buildCurrentItem(manager))
                        }
                        // Cleared after every notification, whether or not the sequence changed.
                        manager.ignoreChanges = false
                    }

                    // Returns 0 to mark the message as handled.
                    WinDef.LRESULT(0)
                }
                else -> null
            }
        }

        private fun readClipboard(manager: WindowsClipboardManager): ClipboardCaptureResult? = manager.readClipboardItem()

        private fun writeContent(manager: WindowsClipboardManager, content: ClipboardItem) = manager.writeClipboard(content)

        /**
         * Used for the initial capture in startMonitoring and for every change notification.
         */
        private fun buildCurrentItem(manager: WindowsClipboardManager): ClipboardCaptureResult? = manager.readCurrentClipboard()
    }
}
