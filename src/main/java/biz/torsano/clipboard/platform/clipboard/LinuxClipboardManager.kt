/*
 * Watches the X11 clipboard and writes stored items back to it. startMonitoring starts a loop on
 * an IO coroutine that compares a cheap signature of the clipboard with the last one every
 * POLL_INTERVAL_MS. When the signature changes, the loop reads every format into a capture, tags
 * it with the focused window and emits it on a shared flow. setContent wraps an item in
 * ItemTransferable and records it as ownContents, which pauses capturing until lostOwnership
 * clears it. The signature, ownContents and the job are shared between the poll coroutine, the
 * caller of setContent and AWT's ownership callback.
 */
package biz.torsano.clipboard.platform.clipboard

import androidx.compose.ui.graphics.Color
import biz.torsano.clipboard.domain.model.ClipboardCaptureResult
import biz.torsano.clipboard.domain.model.ClipboardData
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.domain.model.ContentType
import biz.torsano.clipboard.icons.CunningLogger
import biz.torsano.clipboard.icons.JwtDecoder
import biz.torsano.clipboard.icons.ResourceLoader
import biz.torsano.clipboard.icons.RtfImageRenderer
import biz.torsano.clipboard.platform.ClipboardManager
import biz.torsano.clipboard.util.TextUtils
import biz.torsano.clipboard.util.ThumbnailGenerator
import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.ClipboardOwner
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.SystemFlavorMap
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.Reader
import java.io.StringReader
import java.net.URI
import javax.imageio.ImageIO
import javax.swing.text.rtf.RTFEditorKit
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

/**
 * Linux (X11) clipboard through the AWT system clipboard. AWT's FlavorListener only fires when
 * the set of flavours changes, so the clipboard is polled and a change is found by comparing a
 * signature of its content. Formats are keyed by MIME type.
 */
class LinuxClipboardManager : ClipboardManager, ClipboardOwner {
    /**
     * The logger is named after this instance's class, because nameOf falls through to
     * javaClass.name for a plain object.
     */
    private val logger = CunningLogger.factory.getLogger(this)
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the whole scope.
     * Dispatchers.IO hosts the blocking selection reads and the xprop calls made during a poll.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * replay = 1 hands the latest emission to a collector that subscribes late, whether it is a
     * capture or a null for an unreadable change. extraBufferCapacity lets eight more values queue
     * before emit suspends on a slow collector.
     */
    private val mutableFlow = MutableSharedFlow<ClipboardCaptureResult?>(replay = 1, extraBufferCapacity = 8)
    /**
     * Read-only view handed out by observeChanges, so only this class emits.
     */
    private val changes = mutableFlow.asSharedFlow()

    /**
     * The running poll loop; startMonitoring checks it so that it does not start a second loop.
     */
    private var monitorJob: Job? = null
    /**
     * Signature of the content seen last. A null here makes the next poll treat whatever is on the
     * clipboard as new.
     */
    private var lastSignature: String? = null

    /** The contents this manager put on the clipboard; AWT hands the same object back while it owns the selection. */
    @Volatile
    private var ownContents: Transferable? = null

    /**
     * Lazy, so the AWT toolkit is first touched when the clipboard is first used rather than at
     * construction.
     */
    private val clipboard: Clipboard by lazy { Toolkit.getDefaultToolkit().systemClipboard }

    override fun observeChanges(): Flow<ClipboardCaptureResult?> = changes

    /** A second call while the poll is running does nothing. */
    override fun startMonitoring() {
        if (monitorJob?.isActive == true) return
        logger.info("Starting Linux clipboard monitoring...")
        LinuxClipboardProbe.detectCapabilities()

        // Each pass polls, then waits POLL_INTERVAL_MS. A read error is logged and the loop goes
        // on; cancelling the job ends the loop at delay or at the isActive check.
        monitorJob = scope.launch {
            while (isActive) {
                try {
                    poll()
                } catch (e: Exception) {
                    // The selection owner may vanish or refuse while it is read; the next poll retries.
                    logger.debug("Clipboard read failed: ${e.message}")
                }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    private suspend fun poll() {
        // While our own write is on the clipboard there is nothing new; the next foreign content
        // is captured even if it equals what was there before.
        if (ownContents != null) {
            lastSignature = null
            return
        }
        // The signature is stored before the full read. If getContents or readCapture then throws,
        // the same content is not tried again until the clipboard changes.
        val signature = signatureOf(clipboard)
        if (signature == lastSignature) return
        lastSignature = signature
        val contents = clipboard.getContents(null) ?: return
        // Our own writes are not captured again.
        if (contents === ownContents) return
        // Tagged with the focused window, so work time can group copies per application and title;
        // a failed lookup leaves the copy untagged.
        val window = runCatching { X11ActiveWindow.current() }.getOrNull()
        // readCapture returns null when no format could be read, and that null is emitted as the
        // "could not be read" value. Otherwise the focused window's application and title replace
        // SOURCE_APP.
        mutableFlow.emit(readCapture(contents)?.let { capture ->
            window?.let { capture.copy(sourceApplication = it.application, windowTitle = it.title) } ?: capture
        })
    }

    /**
     * Identifies the content cheaply: Clipboard.getData fetches one format only, so the flavours,
     * the text (or HTML) and the files are read, and the image pixels only when there is neither.
     */
    private fun signatureOf(clipboard: Clipboard): String {
        // Each getData below is a separate request to the selection owner, so only a few formats
        // are fetched.
        val flavors = clipboard.availableDataFlavors.toSet()
        // The MIME types are sorted, so the same set offered in a different order gives the same
        // signature.
        val mimes = flavors.map { it.mimeType }.toSortedSet().joinToString("|")
        // HTML counts only when it is offered as a String.
        val htmlFlavor = flavors.firstOrNull { it.isMimeTypeEqual("text/html") && it.representationClass == String::class.java }
        // Text comes from the string flavour, or from HTML when there is no plain text.
        val text = when {
            DataFlavor.stringFlavor in flavors -> clipboard.getData(DataFlavor.stringFlavor) as? String
            htmlFlavor != null -> clipboard.getData(htmlFlavor) as? String
            else -> null
        }
        // File paths are joined with NUL, a character no path holds, so neighbouring paths cannot
        // run together before hashing.
        val files = if (DataFlavor.javaFileListFlavor in flavors) {
            (clipboard.getData(DataFlavor.javaFileListFlavor) as? List<*>)?.joinToString("\u0000")
        } else null
        // Pixels are hashed only for a bare image, because converting an image is the costliest
        // read. An image that comes with text changes the signature only through the text or the
        // flavours.
        val image = if (text == null && files == null && DataFlavor.imageFlavor in flavors) {
            (clipboard.getData(DataFlavor.imageFlavor) as? Image)?.let { toBufferedImage(it) }
                ?.let { it.getRGB(0, 0, it.width, it.height, null, 0, it.width).contentHashCode() }
        } else null
        // Example: plain text "hi" gives the MIME list, NUL, "hi".hashCode() = 3329, NUL, the
        // length 2, then "null" for files and for the image. Adding the length makes it less
        // likely that two different texts collide.
        return "$mimes\u0000${text?.hashCode()}\u0000${text?.length}\u0000${files?.hashCode()}\u0000$image"
    }

    /** Builds the capture from every format the clipboard offers, keyed by MIME type. */
    internal fun readCapture(contents: Transferable): ClipboardCaptureResult? {
        // The map keeps insertion order, so availableFormats lists text, HTML, RTF, PNG and the
        // file lists first, then the extra formats in the order they are offered.
        val formats = linkedMapOf<String, ByteArray>()
        val text = readString(contents, DataFlavor.stringFlavor)
        val html = readMime(contents, "text/html")
        // RTF found under either MIME name is stored under text/rtf.
        val rtf = readMime(contents, "text/rtf") ?: readMime(contents, "application/rtf")
        val files = readFiles(contents)
        val png = readImagePng(contents)

        // Text is stored under the key with its charset, which is also what ItemTransferable
        // recognises as plain text.
        text?.let { formats[TEXT_MIME] = it.toByteArray(Charsets.UTF_8) }
        html?.let { formats["text/html"] = it }
        rtf?.let { formats["text/rtf"] = it }
        png?.let { formats["image/png"] = it }
        if (files != null) {
            // Both file-list forms are written from the same paths. The URI list is joined by
            // CRLF; the GNOME form starts with the word copy, then gives one URI per line. For
            // example, /tmp/a b becomes file:/tmp/a%20b.
            formats["text/uri-list"] = files.joinToString("\r\n") { File(it).toURI().toString() }.toByteArray()
            formats["x-special/gnome-copied-files"] =
                (listOf("copy") + files.map { File(it).toURI().toString() }).joinToString("\n").toByteArray()
        }
        // Any other MIME format on offer is kept as raw bytes.
        for (flavor in contents.transferDataFlavors) {
            // Parameters such as charset are left out of the key, so a MIME type offered under
            // several flavours is read only once.
            val mime = flavor.primaryType + "/" + flavor.subType
            // Java-internal flavours are skipped, and so is text/plain, which is already held
            // under TEXT_MIME.
            if (mime in formats || mime.startsWith("application/x-java") || mime == "text/plain") continue
            // Only InputStream-backed flavours are copied, which keeps the bytes exactly as the
            // owner sent them.
            if (flavor.representationClass != InputStream::class.java) continue
            readBytes(contents, flavor)?.let { formats[mime] = it }
        }
        // With no readable format the capture is null, and poll emits that null.
        if (formats.isEmpty()) return null

        // When the resource is missing, the icon falls back to an empty array.
        val icon = ResourceLoader.getUnknownAppBytes() ?: ByteArray(0)
        val availableFormats = formats.keys.toList()
        val data = ClipboardData(formats)

        // The order of the cases decides the type. A file list wins over everything, and PNG
        // counts as an image only when there is no text; after that come RTF, HTML and plain text.
        // For example, a copy offering text, HTML and PNG becomes HTML, with the PNG still kept in
        // the formats.
        return when {
            files != null -> {
                val fileList = files.joinToString(", ")
                ClipboardCaptureResult(
                    contentType = ContentType.FILES,
                    formatData = data,
                    sourceApplication = SOURCE_APP,
                    sourceAppIcon = icon,
                    displayText = TextUtils.truncate(fileList),
                    searchable = fileList,
                    plainText = fileList,
                    filePaths = files,
                    availableFormats = availableFormats,
                )
            }
            png != null && text == null -> {
                // The image is decoded again only to read its size for the label, for example
                // "Image: 640x480".
                val image = ImageIO.read(ByteArrayInputStream(png))
                val displayText = "Image: ${image.width}x${image.height}"
                ClipboardCaptureResult(
                    contentType = ContentType.IMAGE,
                    formatData = data,
                    sourceApplication = SOURCE_APP,
                    sourceAppIcon = icon,
                    displayText = displayText,
                    searchable = displayText,
                    thumbnail = ThumbnailGenerator.createThumbnail(png),
                    plainText = displayText,
                    availableFormats = availableFormats,
                )
            }
            rtf != null -> {
                val rtfText = String(rtf, Charsets.UTF_8)
                // The clipboard's own text is preferred. Parsing the RTF is the fallback, and a
                // failed parse gives an empty string.
                val plain = text ?: rtfToPlainText(rtfText)
                // White is used when the RTF names no background colour; the colour is also stored
                // on the capture.
                val bgColor = RtfImageRenderer.detectBackgroundColor(rtfText, Color.White)
                // If rendering fails the item is kept with no thumbnail.
                val thumbnail = try {
                    RtfImageRenderer.renderRtf(rtfText, bgColor)
                } catch (_: Exception) {
                    null
                }
                // The refined type can replace RICH_TEXT, for example when the text is a URL,
                // while the RTF thumbnail and colour stay attached.
                textCapture(refineContentType(plain, ContentType.RICH_TEXT), plain, data, icon, availableFormats)
                    .copy(thumbnail = thumbnail, bgColor = bgColor)
            }
            html != null -> {
                // The HTML is stripped to text only when the owner offered no plain text alongside
                // it.
                val plain = text ?: htmlToPlainText(String(html, Charsets.UTF_8))
                textCapture(refineContentType(plain, ContentType.HTML), plain, data, icon, availableFormats)
            }
            text != null -> textCapture(refineContentType(text, ContentType.TEXT), text, data, icon, availableFormats)
            else -> ClipboardCaptureResult(
                contentType = ContentType.UNKNOWN,
                formatData = data,
                sourceApplication = SOURCE_APP,
                sourceAppIcon = icon,
                displayText = availableFormats.joinToString(", "),
                searchable = availableFormats.joinToString(", "),
                plainText = availableFormats.joinToString(", "),
                availableFormats = availableFormats,
            )
        }
    }

    /**
     * Builds a text-like capture. JWT text is searched by its decoded content when decoding works,
     * and by the summary otherwise. Every other type is searched by TextUtils.summarize.
     */
    private fun textCapture(
        contentType: ContentType,
        text: String,
        data: ClipboardData,
        icon: ByteArray,
        availableFormats: List<String>,
    ): ClipboardCaptureResult = ClipboardCaptureResult(
        contentType = contentType,
        formatData = data,
        sourceApplication = SOURCE_APP,
        sourceAppIcon = icon,
        displayText = TextUtils.truncate(text),
        searchable = if (contentType == ContentType.JWT_TOKEN) {
            JwtDecoder.decodeSearchableContent(text) ?: TextUtils.summarize(text)
        } else {
            TextUtils.summarize(text)
        },
        plainText = text,
        availableFormats = availableFormats,
    )

    /** Only text, HTML and RTF are refined further, as on the other platforms. */
    private fun refineContentType(text: String, contentType: ContentType): ContentType = when {
        // The checks run in this order and the first match wins. When none matches, the type
        // passed in is kept.
        TextUtils.isNumber(text) -> ContentType.NUMBER
        TextUtils.isIsoTimestamp(text) -> ContentType.ISO_DATE
        TextUtils.isJwt(text) -> ContentType.JWT_TOKEN
        TextUtils.isUrl(text) -> ContentType.URL
        TextUtils.isColor(text) -> ContentType.COLOR
        TextUtils.isCertificate(text) -> ContentType.CERTIFICATE
        TextUtils.isPrivateKey(text) -> ContentType.PEM_KEY
        else -> contentType
    }

    /**
     * Gives null when the flavour is missing or the owner rejects it as unsupported. Other
     * exceptions reach poll, which logs them.
     */
    private fun readString(contents: Transferable, flavor: DataFlavor): String? = try {
        if (contents.isDataFlavorSupported(flavor)) contents.getTransferData(flavor) as? String else null
    } catch (_: UnsupportedFlavorException) {
        null
    }

    /** The bytes of the first flavour with this MIME type, whatever class AWT offers it as. */
    private fun readMime(contents: Transferable, mime: String): ByteArray? {
        // For the same MIME type, a String representation is preferred over an InputStream, and an
        // InputStream over a Reader.
        val flavors = contents.transferDataFlavors.filter { it.isMimeTypeEqual(mime) }
        val flavor = flavors.firstOrNull { it.representationClass == String::class.java }
            ?: flavors.firstOrNull { it.representationClass == InputStream::class.java }
            ?: flavors.firstOrNull { it.representationClass == Reader::class.java }
            ?: return null
        return readBytes(contents, flavor)
    }

    /**
     * Any read failure becomes null, so one broken format does not lose the others. String and
     * Reader content is encoded as UTF-8.
     */
    private fun readBytes(contents: Transferable, flavor: DataFlavor): ByteArray? = try {
        when (val value = contents.getTransferData(flavor)) {
            is String -> value.toByteArray(Charsets.UTF_8)
            is InputStream -> value.use { it.readBytes() }
            is Reader -> value.use { it.readText() }.toByteArray(Charsets.UTF_8)
            is ByteArray -> value
            else -> null
        }
    } catch (_: Exception) {
        null
    }

    @Suppress("UNCHECKED_CAST")
    private fun readFiles(contents: Transferable): List<String>? = try {
        if (contents.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            (contents.getTransferData(DataFlavor.javaFileListFlavor) as? List<File>)
                ?.map { it.absolutePath }?.takeIf { it.isNotEmpty() }
        } else {
            readMime(contents, "text/uri-list")?.let { bytes ->
                String(bytes, Charsets.UTF_8).lines()
                    .map { it.trim() }
                    .filter { it.startsWith("file:") }
                    .map { File(URI(it)).absolutePath }
                    .takeIf { it.isNotEmpty() }
            }
        }
    } catch (_: Exception) {
        null
    }

    private fun readImagePng(contents: Transferable): ByteArray? = try {
        // Without an image flavour there is no PNG, so text-only content never pays for image
        // conversion.
        if (!contents.isDataFlavorSupported(DataFlavor.imageFlavor)) {
            null
        } else {
            (contents.getTransferData(DataFlavor.imageFlavor) as? Image)?.let { toPngBytes(it) }
        }
    } catch (_: Exception) {
        null
    }

    /**
     * An image that is already buffered is used as it is. Any other image is drawn onto an ARGB
     * canvas, which needs a known size: getWidth and getHeight return -1 while the size is not yet
     * known, and that case gives null.
     */
    private fun toBufferedImage(image: Image): BufferedImage? = image as? BufferedImage ?: run {
        val width = image.getWidth(null)
        val height = image.getHeight(null)
        if (width <= 0 || height <= 0) return null
        BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).also { target ->
            val graphics = target.createGraphics()
            graphics.drawImage(image, 0, 0, null)
            graphics.dispose()
        }
    }

    private fun toPngBytes(image: Image): ByteArray? {
        // A null here also leaves the capture without PNG.
        val buffered = toBufferedImage(image) ?: return null
        return ByteArrayOutputStream().use { out ->
            ImageIO.write(buffered, "png", out)
            out.toByteArray()
        }
    }

    /**
     * Parses with Swing's RTF kit and returns the document text trimmed; any failure gives "".
     */
    private fun rtfToPlainText(rtf: String): String = try {
        val kit = RTFEditorKit()
        val document = kit.createDefaultDocument()
        kit.read(StringReader(rtf), document, 0)
        document.getText(0, document.length).trim()
    } catch (_: Exception) {
        ""
    }

    /**
     * Removes script and style blocks with their content, turns the other tags into spaces,
     * decodes four entities and collapses whitespace. For example, <p>a&amp;b</p> gives "a&b".
     * Because &amp; is decoded last, &amp;lt; stays &lt;.
     */
    private fun htmlToPlainText(html: String): String =
        html.replace(Regex("(?is)<(script|style)[^>]*>.*?</\\1>"), "")
            .replace(Regex("<[^>]+>"), " ")
            .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
            .replace(Regex("\\s+"), " ")
            .trim()

    /** Writes the item back with every format it holds. */
    override fun setContent(item: ClipboardItem) {
        val transferable = ItemTransferable(item)
        // ownContents is set before setContents, so a poll that runs in between already skips. If
        // AWT refuses the write, ownContents is cleared and the exception passes on to the caller.
        ownContents = transferable
        try {
            clipboard.setContents(transferable, this)
        } catch (e: IllegalStateException) {
            // Another client holds the clipboard open; the write did not happen.
            ownContents = null
            throw e
        }
    }

    override fun lostOwnership(clipboard: Clipboard?, contents: Transferable?) {
        // AWT hands back a proxy of our contents here, never the same object; a write of ours that
        // replaces our own earlier one is not reported, so any call means a foreign owner took over.
        ownContents = null
    }

    /** Offers an item's formats: text, image and file list through AWT's own flavours, the rest as raw MIME bytes. */
    internal class ItemTransferable(private val item: ClipboardItem) : Transferable {
        private val data = item.formatData.data
        /**
         * The text comes from any text/plain key or from public.utf8-plain-text. Failing that, the
         * item's plainText is used, except for images and empty text.
         */
        private val text: String? = data.entries.firstOrNull { it.key.startsWith("text/plain") || it.key == "public.utf8-plain-text" }
            ?.let { String(it.value, Charsets.UTF_8) }
            ?: item.plainText.takeIf { item.contentType != ContentType.IMAGE && it.isNotEmpty() }
        private val files: List<File>? = item.filePaths?.takeIf { it.isNotEmpty() }?.map { File(it) }
        /**
         * Every other MIME entry is offered as a raw InputStream flavour. Plain text and PNG are
         * left out because they travel through stringFlavor and imageFlavor, and file lists are
         * left out when javaFileListFlavor carries them. Keys without '/' are not MIME types and
         * are dropped.
         */
        private val rawFlavors: Map<DataFlavor, ByteArray> = data.entries
            .filter { (mime, _) ->
                mime.contains('/') && !mime.startsWith("text/plain") && mime != "image/png" &&
                    !(files != null && (mime == "text/uri-list" || mime == "application/x-file-list"))
            }
            .mapNotNull { (mime, bytes) -> rawFlavor(mime)?.let { it to bytes } }
            .toMap()
        /**
         * The AWT flavours come first, then the raw ones; isDataFlavorSupported and
         * getTransferData answer from the same sets.
         */
        private val flavors: List<DataFlavor> = buildList {
            if (text != null) add(DataFlavor.stringFlavor)
            if (data.containsKey("image/png")) add(DataFlavor.imageFlavor)
            if (files != null) add(DataFlavor.javaFileListFlavor)
            addAll(rawFlavors.keys)
        }

        override fun getTransferDataFlavors(): Array<DataFlavor> = flavors.toTypedArray()

        override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavors.any { it == flavor }

        /**
         * The PNG is decoded again on each request. Each raw format gets a fresh stream, so
         * repeated reads start from the beginning.
         */
        override fun getTransferData(flavor: DataFlavor): Any = when {
            flavor == DataFlavor.stringFlavor && text != null -> text
            flavor == DataFlavor.imageFlavor && data.containsKey("image/png") ->
                ImageIO.read(ByteArrayInputStream(data.getValue("image/png")))
            flavor == DataFlavor.javaFileListFlavor && files != null -> files
            else -> rawFlavors.entries.firstOrNull { it.key == flavor }?.value?.let { ByteArrayInputStream(it) }
                ?: throw UnsupportedFlavorException(flavor)
        }

        private fun rawFlavor(mime: String): DataFlavor? = try {
            // Text types are declared as UTF-8 to match how readBytes stored them. For example,
            // text/html becomes "text/html;charset=utf-8;class=java.io.InputStream".
            val charset = if (mime.startsWith("text/")) ";charset=utf-8" else ""
            val flavor = DataFlavor("$mime$charset;class=java.io.InputStream")
            // Export under the plain MIME name as the X selection target.
            (SystemFlavorMap.getDefaultFlavorMap() as? SystemFlavorMap)?.let { map ->
                map.addUnencodedNativeForFlavor(flavor, mime)
                // The flavour is mapped both ways to the bare MIME name, so it is offered and read
                // back under that name. A MIME string that DataFlavor cannot parse gives null, and
                // that entry is not offered.
                map.addFlavorForUnencodedNative(mime, flavor)
            }
            flavor
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        /**
         * Half a second between polls; this is also the delay before a change is seen.
         */
        private const val POLL_INTERVAL_MS = 500L
        /**
         * Stays the source of a capture only when the focused window could not be read.
         */
        private const val SOURCE_APP = "Unknown"
        private const val TEXT_MIME = "text/plain;charset=utf-8"
    }
}
