/*
 * Reads and writes the macOS general pasteboard by sending Objective-C messages through JNA, and
 * calls the Accessibility and CoreFoundation C functions for window titles. startMonitoring runs a
 * coroutine that compares the pasteboard change count every 500 ms. When the count moves,
 * readPasteboard copies every type's bytes, classifies the content, builds a thumbnail, file paths
 * and source-app details, and emits a ClipboardCaptureResult to a shared flow that replays the
 * latest value. setContent writes an item back and first raises ignoreChanges, so the poll loop
 * absorbs the next change-count move instead of capturing the app's own write. Class pointers,
 * selectors and UTI strings are resolved lazily on first use and then reused.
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
import com.sun.jna.Function
import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * ClipboardManager for macOS. The poll coroutine and setContent share lastChangeCount and
 * ignoreChanges, and every native call goes through objc_msgSend with the receiver first and the
 * selector second.
 */
class MacClipboardManager : ClipboardManager {
    private val logger = CunningLogger.getLogger(this)
    /**
     * Direct-mapped interface that exposes only class lookup and selector registration; message
     * sends go through the Function objects below because their argument and return types vary per
     * selector.
     */
    private val objC = Native.load("objc", ObjC::class.java)
    private val objcLibrary = NativeLibrary.getInstance("objc")
    /**
     * All three fields resolve the same objc_msgSend symbol. Callers pick invokePointer, invokeInt
     * or invokeLong to match the return type of the selector they send.
     */
    private val msgSend = objcLibrary.getFunction("objc_msgSend")
    private val msgSendInt = objcLibrary.getFunction("objc_msgSend")
    private val msgSendLong = objcLibrary.getFunction("objc_msgSend")
    /**
     * Runs on the IO dispatcher because each poll blocks on native calls. SupervisorJob keeps one
     * failed child from cancelling the scope.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var pollJob: Job? = null
    /**
     * Starts at -1, so unless the pasteboard reports that same count, the first poll treats the
     * current contents as a change and emits them.
     */
    private var lastChangeCount: Int = -1
    @Volatile
    private var ignoreChanges = false
    /**
     * replay = 1 lets a collector that subscribes late still receive the most recent capture. A
     * null value means readPasteboard failed on that change.
     */
    private val mutableChanges =
        MutableSharedFlow<ClipboardCaptureResult?>(replay = 1)
    private val changes: Flow<ClipboardCaptureResult?> = mutableChanges
        .asSharedFlow()

    /**
     * Every call returns the same read-only view of mutableChanges, so all collectors share one
     * stream fed by the single poll loop.
     */
    override fun observeChanges(): Flow<ClipboardCaptureResult?> = changes

    /**
     * objc_getClass runs only on first access and the class pointer is reused afterwards.
     */
    private val pasteboardClass by lazy { objC.objc_getClass("NSPasteboard") }
    private val nsStringClass by lazy { objC.objc_getClass("NSString") }
    private val nsArrayClass by lazy { objC.objc_getClass("NSArray") }
    private val nsDataClass by lazy { objC.objc_getClass("NSData") }
    private val nsImageClass by lazy { objC.objc_getClass("NSImage") }
    private val nsDictionaryClass by lazy { objC.objc_getClass("NSDictionary") }
    private val nsUrlClass by lazy { objC.objc_getClass("NSURL") }

    // Selectors
    private val generalPasteboard by lazy { objC.sel_registerName("generalPasteboard") }
    /**
     * Each selector is registered once on first use; sel_registerName returns the same selector
     * for the same name, so caching it only saves the lookup.
     */
    private val pathSelector by lazy { objC.sel_registerName("path") }
    private val changeCountSelector by lazy { objC.sel_registerName("changeCount") }
    private val stringWithUtf8Selector by lazy { objC.sel_registerName("stringWithUTF8String:") }
    private val dataUsingEncodingSelector by lazy { objC.sel_registerName("dataUsingEncoding:") }
    private val utf8StringSelector by lazy { objC.sel_registerName("UTF8String") }
    private val countSelector by lazy { objC.sel_registerName("count") }
    private val objectAtIndexSelector by lazy { objC.sel_registerName("objectAtIndex:") }
    private val lengthSelector by lazy { objC.sel_registerName("length") }
    private val bytesSelector by lazy { objC.sel_registerName("bytes") }
    private val stringForTypeSelector by lazy { objC.sel_registerName("stringForType:") }
    private val dataForTypeSelector by lazy { objC.sel_registerName("dataForType:") }
    private val typesSelector by lazy { objC.sel_registerName("types") }
    private val availableTypeSelector by lazy { objC.sel_registerName("availableTypeFromArray:") }
    private val pasteboardItemsSelector by lazy { objC.sel_registerName("pasteboardItemsAtIndex:") }
    private val propertyListForTypeSelector by lazy { objC.sel_registerName("propertyListForType:") }
    private val setDataSelector by lazy { objC.sel_registerName("setData:forType:") }
    private val clearContentsSelector by lazy { objC.sel_registerName("clearContents") }
    private val setStringSelector by lazy { objC.sel_registerName("setString:forType:") }
    private val fileUrlWithPathSelector by lazy { objC.sel_registerName("fileURLWithPath:") }
    private val arrayWithObjectsSelector by lazy { objC.sel_registerName("arrayWithObjects:count:") }
    private val dataWithBytesSelector by lazy { objC.sel_registerName("dataWithBytes:length:") }
    private val initWithDataSelector by lazy { objC.sel_registerName("initWithData:") }
    private val writeObjectsSelector by lazy { objC.sel_registerName("writeObjects:") }

    // NSPasteboard types
    private val plainTextType by lazy { toNSString("public.utf8-plain-text") }
    /**
     * Each UTI is turned into an NSString once, through toNSString, and the pointer is reused for
     * every hasType, dataForType: and setData:forType: call.
     */
    private val rtfType by lazy { toNSString("public.rtf") }
    private val htmlType by lazy { toNSString("public.html") }
    private val tiffType by lazy { toNSString("public.tiff") }
    private val pngType by lazy { toNSString("public.png") }
    private val sourceType by lazy { toNSString("com.apple.pasteboard.source") }
    private val jpegType by lazy { toNSString("public.jpeg") }
    private val tiffTypeAlt by lazy { toNSString("public.tiff") }
    private val fileUrlType by lazy { toNSString("public.file-url") }
    private val filenamesType by lazy { toNSString("NSFilenamesPboardType") }
    private val filenamesTypeAlt by lazy { toNSString("NSFilenamesPboardType") }

    private val pasteboardTypes: List<String> =
        listOf(
            // Text types (most common)
            "public.utf8-plain-text",
            "public.rtf",
            "public.html",
            // Image types
            "public.tiff",
            "public.png",
            "public.jpeg",
            // File types
            "public.file-url",
            "NSFilenamesPboardType", // Legacy file paths
            // Source app info
            "com.apple.pasteboard.source",
            // Additional common types that might be useful
            "public.url",
            "public.text",
            "public.data",
            // Other native formats
            "com.apple.webarchive", // Safari web archives
            "com.apple.flat-rtfd", // Rich text with attachments
            "public.utf16-plain-text",
            "public.utf16-external-plain-text",
        )

    /**
     * Sends generalPasteboard to the NSPasteboard class on every call instead of caching the
     * result; all reads and writes in this class go through this shared pasteboard.
     */
    private fun getGeneralPasteboardInstance(): Pointer = this.msgSend.invokePointer(arrayOf(pasteboardClass, generalPasteboard))

    /**
     * changeCount moves every time the pasteboard's owner changes its contents, so comparing it
     * between polls detects new copies without reading any data.
     */
    private fun getChangeCount(): Int {
        val pasteboard = getGeneralPasteboardInstance()
        return this.msgSendInt.invokeInt(arrayOf(pasteboard, changeCountSelector))
    }

    /**
     * Calling startMonitoring while a poll is running does nothing, so there is never more than
     * one loop updating lastChangeCount.
     */
    override fun startMonitoring() {
        // Calling startMonitoring again while a poll is running is a no-op, so there is never more
        // than one loop updating lastChangeCount.
        if (pollJob?.isActive == true) return

        pollJob =
            coroutineScope.launch {
                // isActive turns false when the scope or job is cancelled; delay also throws on
                // cancellation, so the loop stops within one interval.
                while (isActive) {
                    try {
                        val currentChangeCount = getChangeCount()
                        // A count equal to the last one means nothing was copied since the
                        // previous poll, so no native reads are done.
                        if (currentChangeCount != lastChangeCount) {
                            // The flag is consumed once. For example, setContent raises it, the
                            // count goes from 7 to 8, this branch records 8 and clears the flag,
                            // and the next copy, 8 to 9, is captured normally.
                            if (ignoreChanges) {
                                ignoreChanges = false
                                lastChangeCount = currentChangeCount
                            } else {
                                // The count is recorded before reading, so if readPasteboard fails
                                // and returns null, the same change is not retried on the next
                                // poll.
                                lastChangeCount = currentChangeCount
                                // With replay 1 and no extra buffer, emit can suspend until slow
                                // collectors take the previous value, which also pauses polling.
                                mutableChanges.emit(readPasteboard())
                            }
                        }
                    } catch (e: Exception) {
                        println("Error polling NSPasteboard: ${e.message}")
                    }
                    delay(500L)
                }
            }
    }
    /**
     * Builds one ClipboardCaptureResult from the current pasteboard: raw bytes per type, type
     * names, plain text, detected content type, source app, and a thumbnail or file paths
     * depending on that type. Any exception makes it return null.
     */
    fun readPasteboard(): ClipboardCaptureResult? {
        return try {
            val pasteboard = getGeneralPasteboardInstance()

            // Get all available pasteboard item types
            val types = this.msgSend.invokePointer(arrayOf(pasteboard, typesSelector))
            val count = this.msgSendInt.invokeInt(arrayOf(types, countSelector))

            // Build a map of all available formats and their data
            val formats = mutableMapOf<String, ByteArray>()

            // Each type's NSData is copied into a JVM byte array. Types whose data is missing or
            // empty are left out of formats, so formats can have fewer keys than the types array
            // has entries.
            for (i in 0 until count) {
                val typePtr =
                    this.msgSend.invokePointer(
                        arrayOf(types, objectAtIndexSelector, i.toLong()),
                    )
                val typeString = readNSString(typePtr)
                if (typeString != null) {
                    val data = readDataForType(pasteboard, typePtr)
                    if (data != null) {
                        formats[typeString] = data
                    }
                }
            }
            // Re-reads the type names so availableFormats lists every offered type, including ones
            // that had no data. If types came back null, the !! throws and the outer catch returns
            // null.
            val actualFormats = readStringArray(types!!, count)
            val hasPlainText = hasType(pasteboard, plainTextType)
            // Missing UTF-8 plain text, or a string that cannot be read, becomes an empty string
            // rather than null, so the text-based checks and summaries below always get a value.
            val text =
                if (hasPlainText) {
                    readStringForType(pasteboard, plainTextType) ?: ""
                } else {
                    ""
                }
            val contentType = detectFormat(actualFormats, text)
            // The source app is the frontmost application when this runs, which readSourceApp
            // resolves with NSWorkspace.
            val (sourceAppDisplayName, sourceAppIcon, title) = readSourceApp(pasteboard)

            // White is the default; only the rich-text branch replaces it with a color detected
            // from the RTF, and bgColor is set only for RICH_TEXT.
            var sourceBg = Color.White
            val renderedImageBytes: ByteArray? =
                when (contentType) {
                    // Rich text gets a rendered image of its RTF as the thumbnail. A rendering
                    // failure is logged and leaves the thumbnail null instead of failing the whole
                    // capture.
                    ContentType.RICH_TEXT -> {
                        val rtfContent = readStringForType(pasteboard, rtfType)
                        if (!rtfContent.isNullOrEmpty()) {
                            sourceBg =
                                RtfImageRenderer.detectBackgroundColor(rtfContent, Color.White)
                            try {
                                RtfImageRenderer.renderRtf(rtfContent, sourceBg)
                            } catch (e: Exception) {
                                logger.warn("Error capturing macOS clipboard: ${e.message}")
                                null
                            }
                        } else {
                            null
                        }
                    }
                    // For images, the thumbnail is the raw pasteboard bytes in the first format
                    // readImageBytes finds; they are not re-encoded.
                    ContentType.IMAGE -> readImageBytes(pasteboard)
                    else -> null
                }

            // File paths are resolved only when detectFormat chose FILES; for every other type the
            // field stays null.
            val filePaths =
                if (contentType == ContentType.FILES) readFilePaths(pasteboard) else null

            // When readSourceApp gives no icon, the bundled unknown-app image is used. If that
            // resource is missing too, the !! throws and the capture returns null.
            return ClipboardCaptureResult(
                contentType = contentType,
                formatData = ClipboardData(formats),
                sourceApplication = sourceAppDisplayName,
                sourceAppIcon =
                    sourceAppIcon
                        ?: ResourceLoader.getUnknownAppBytes()!!,
                windowTitle = title,
                plainText = text,
                thumbnail = renderedImageBytes,
                searchable =
                    when (contentType) {
                        // For a JWT, the searchable text is the decoded content when decoding
                        // succeeds, and a summary of the raw token otherwise.
                        ContentType.JWT_TOKEN -> JwtDecoder.decodeSearchableContent(text)
                            ?: TextUtils.summarize(text)
                        else -> TextUtils.summarize(text)
                    },
                displayText = TextUtils.truncate(text),
                filePaths = filePaths,
                availableFormats = actualFormats,
                bgColor =
                    if (contentType == ContentType.RICH_TEXT) {
                        sourceBg
                    } else {
                        null
                    },
            )
        } catch (e: Exception) {
            // The catch covers every native call above, so one failing step makes the whole
            // capture null rather than partly filled.
            logger.warn("Error capturing macOS clipboard: ${e.message}")
            e.printStackTrace()
            null
        }
    }

    /**
     * The first matching branch wins: checks on the text come before checks on the offered type
     * names, then files, RTF, images, HTML and generic text. For example, copying 42 from a
     * rich-text editor gives NUMBER even though public.rtf is offered, and types public.tiff plus
     * public.html give IMAGE.
     */
    private fun detectFormat(
        formats: List<String>,
        text: String,
    ): ContentType =
        when {
            TextUtils.isIsoTimestamp(text) -> ContentType.ISO_DATE
            TextUtils.isNumber(text) -> ContentType.NUMBER
            TextUtils.isUrl(text) -> ContentType.URL
            TextUtils.isJwt(text) -> ContentType.JWT_TOKEN
            TextUtils.isCertificate(text) -> ContentType.CERTIFICATE
            TextUtils.isPrivateKey(text) -> ContentType.PEM_KEY
            TextUtils.isColor(text) -> ContentType.COLOR
            // The file-url test ignores case, but FilenamesPboardType must match exactly as
            // written.
            formats.any { format ->
                format.contains(
                    "file-url",
                    ignoreCase = true,
                ) || format.contains("FilenamesPboardType")
            } -> ContentType.FILES
            formats.any { format -> format.contains("rtf", ignoreCase = true) } -> ContentType.RICH_TEXT
            formats.any { format ->
                format.contains(
                    "tiff",
                    ignoreCase = true,
                ) ||
                    format.contains("png", ignoreCase = true) ||
                    format.contains("jpeg", ignoreCase = true)
            } -> ContentType.IMAGE
            formats.any { format -> format.contains("html", ignoreCase = true) } -> ContentType.HTML
            // Matches any name containing text or string without regard to case, so
            // public.utf8-plain-text and public.utf16-plain-text both give TEXT when nothing
            // earlier matched.
            formats.any { format ->
                format.contains(
                    "text",
                    ignoreCase = true,
                ) ||
                    format.contains("string", ignoreCase = true)
            } -> ContentType.TEXT
            else -> ContentType.UNKNOWN
        }

    /**
     * Tries types in a fixed order, PNG then JPEG then TIFF, and returns the first that has data.
     * It returns null when none is present or a native call throws.
     */
    private fun readImageBytes(pasteboard: Pointer): ByteArray? {
        return try {
            // Try PNG first
            when {
                // Each when has a single branch and acts as an if. A type that is offered but
                // returns no data falls through to the next format instead of ending the search.
                hasType(pasteboard, pngType) -> {
                    val pngData = readDataForType(pasteboard, pngType)
                    if (pngData != null) {
                        return pngData
                    }
                }
            }

            when {
                hasType(pasteboard, jpegType) -> {
                    val jpegData = readDataForType(pasteboard, jpegType)
                    if (jpegData != null) {
                        return jpegData
                    }
                }
            }

            when {
                hasType(pasteboard, tiffTypeAlt) -> {
                    val tiffData = readDataForType(pasteboard, tiffTypeAlt)
                    if (tiffData != null) {
                        return tiffData
                    }
                }
            }

            when {
                hasType(pasteboard, tiffType) -> {
                    val tiffData = readDataForType(pasteboard, tiffType)
                    if (tiffData != null) {
                        return tiffData
                    }
                }
            }

            null
        } catch (e: Exception) {
            println("Error getting image data: ${e.message}")
            null
        }
    }

    /**
     * Sends dataForType: and copies the NSData bytes into a new JVM array, so the result no longer
     * depends on the native object. A missing type, a zero length, or a null bytes pointer all
     * give null.
     */
    private fun readDataForType(
        pasteboard: Pointer,
        typePtr: Pointer?,
    ): ByteArray? {
        val nsData =
            this.msgSend.invokePointer(
                arrayOf(
                    pasteboard,
                    dataForTypeSelector,
                    typePtr,
                ),
            )
        return if (nsData != null && nsData != Pointer.NULL) {
            // Get the actual length
            val dataLength = this.msgSendLong.invokeLong(arrayOf(nsData, lengthSelector)).toLong()
            if (dataLength <= 0) return null

            // Get bytes pointer
            val bytesPointer = this.msgSend.invokePointer(arrayOf(nsData, bytesSelector))

            if (bytesPointer != null && bytesPointer != Pointer.NULL) {
                // Create ByteArray with exact size
                bytesPointer.getByteArray(0, dataLength.toInt())
            } else {
                null
            }
        } else {
            null
        }
    }


    /**
     * Returns the paths of copied files. For public.file-url it first tries to decode the data as
     * a property list array and then asks the pasteboard for NSURL objects. For the legacy type it
     * reads newline-separated paths from data and then from the string value. It returns null when
     * nothing yields paths or when a call throws.
     */
    private fun readFilePaths(pasteboard: Pointer): List<String>? {
        return try {
            // Try NSPasteboardTypeFileURL first (modern)
            if (hasType(pasteboard, fileUrlType)) {
                val fileUrlData = this.msgSend.invokePointer(arrayOf(pasteboard, dataForTypeSelector, fileUrlType))
                if (fileUrlData != null && fileUrlData != Pointer.NULL) {
                    // Try to deserialize as property list (NSURL or array of NSURLs)
                    val nsPropertyListSerializationClass =
                        objC.objc_getClass("NSPropertyListSerialization")
                    val propertyListForDataSelector =
                        objC.sel_registerName("propertyListWithData:options:format:error:")

                    // The options and format arguments are 0 and the error pointer is NULL, so a
                    // parse failure only shows up as a null result.
                    val propertyList = this.msgSend.invokePointer(
                        arrayOf(
                            nsPropertyListSerializationClass,
                            propertyListForDataSelector,
                            fileUrlData,
                            0, // NSPropertyListImmutable
                            0, // format
                            Pointer.NULL, // error
                        )
                    )


                    if (propertyList != null && propertyList != Pointer.NULL) {
                        // Check if it's an NSArray
                        val isKindOfClassSelector = objC.sel_registerName("isKindOfClass:")
                        // isKindOfClass: returns a BOOL, read here as an int. Only the array case
                        // is handled; any other property list falls through to the
                        // readObjectsForClasses: path.
                        val isNsArray = this.msgSendInt.invokeInt(arrayOf(propertyList, isKindOfClassSelector, objC.objc_getClass("NSArray")))

                        if (isNsArray == 1) {
                            // Handle array of NSURLs
                            val count = this.msgSendInt.invokeInt(arrayOf(propertyList, countSelector))
                            val paths = mutableListOf<String>()

                            for (i in 0 until count) {
                                val urlPtr =
                                    this.msgSend.invokePointer(
                                        arrayOf(propertyList, objectAtIndexSelector, i.toLong()),
                                    )
                                val path = readNSString(urlPtr)
                                if (path != null) {
                                    paths.add(path)
                                }
                            }
                            // Returns even when the list is empty, so an array whose elements gave
                            // no strings stops the search here.
                            return paths
                        }
                    }
                }

                // Fallback to readObjects for array of URLs
                val readObjectsSelector = objC.sel_registerName("readObjectsForClasses:options:")
                val nsUrlClass = objC.objc_getClass("NSURL")

                // Builds a one-element array holding the NSURL class, so readObjectsForClasses:
                // returns only objects it can read as URLs.
                val classArray =
                    this.msgSend.invokePointer(
                        arrayOf(
                            nsArrayClass,
                            objC.sel_registerName("arrayWithObject:"),
                            nsUrlClass,
                        ),
                    )
                // An empty options dictionary applies no extra filtering to the URLs read.
                val emptyDict =
                    this.msgSend.invokePointer(
                        arrayOf(nsDictionaryClass, objC.sel_registerName("dictionary")),
                    )

                val objectsArray =
                    this.msgSend.invokePointer(arrayOf(pasteboard, readObjectsSelector, classArray, emptyDict))

                if (objectsArray != null && objectsArray != Pointer.NULL) {
                    val count =
                        msgSendInt.invokeInt(arrayOf(objectsArray, countSelector))
                    val paths = mutableListOf<String>()

                    for (i in 0 until count) {
                        val objectPtr =
                            msgSend.invokePointer(
                                arrayOf(objectsArray, objectAtIndexSelector, i.toLong()),
                            )
                        if (objectPtr != null && objectPtr != Pointer.NULL) {
                            // Try to get URL path
                            val urlPath =
                                msgSend.invokePointer(arrayOf(objectPtr, pathSelector))
                            val path =
                                readNSString(urlPath)
                            if (path != null) {
                                paths.add(path)
                            }
                        }
                    }
                    // Returned whenever the pasteboard gave an array, even an empty one, so the
                    // legacy type is never checked in the file-url branch.
                    return paths
                }
            } else if (hasType(pasteboard, filenamesType)) {
                // Try legacy NSFilenamesPboardType
                // Try to get filenames as NSData first
                val filenamesData =
                    msgSend.invokePointer(
                        arrayOf(
                            pasteboard,
                            dataForTypeSelector,
                            filenamesType,
                        ),
                    )
                if (filenamesData != null && filenamesData != Pointer.NULL) {
                    // An NSString is alloc'd and then initialised from the raw data with the
                    // encoding value 4, which the inline comment marks as UTF-8.
                    val nsStringAlloc =
                        msgSend.invokePointer(
                            arrayOf(nsStringClass, objC.sel_registerName("alloc")),
                        )
                    if (nsStringAlloc != null) {
                        val initWithDataSelector = objC.sel_registerName("initWithData:encoding:")
                        val stringObject =
                            msgSend.invokePointer(
                                arrayOf(
                                    nsStringAlloc,
                                    initWithDataSelector,
                                    filenamesData,
                                    4,
                                ), // UTF8
                            )
                        if (stringObject != null && stringObject != Pointer.NULL) {
                            val filenamesString =
                                readNSString(stringObject)
                            if (!filenamesString.isNullOrEmpty()) {
                                // Filenames are separated by newlines
                                return filenamesString.split("\n").filter { it.isNotEmpty() }
                            }
                        }
                    }
                }

                // Fallback to string method
                val filenamesDataString =
                    msgSend.invokePointer(
                        arrayOf(
                            pasteboard,
                            stringForTypeSelector,
                            filenamesType,
                        ),
                    )
                if (filenamesDataString != null && filenamesDataString != Pointer.NULL) {
                    val filenamesString =
                        readNSString(filenamesDataString)
                    if (!filenamesString.isNullOrEmpty()) {
                        // Filenames are separated by newlines
                        return filenamesString.split("\n").filter { it.isNotEmpty() }
                    }
                }
            }

            // Reached when neither file type is present, or both fallbacks in the taken branch
            // produced nothing.
            println("No file paths found in pasteboard")
            null
        } catch (e: Exception) {
            println("Error getting file URLs: ${e.message}")
            e.printStackTrace()
            null
        }
    }

    /**
     * ImageIO.write returns false when no writer exists for the format name, and that gives null
     * instead of an empty array. use closes the stream on both paths.
     */
    fun encodeImage(
        image: BufferedImage,
        format: String = "png",
    ): ByteArray? =
        try {
            ByteArrayOutputStream().use { outputStream ->
                val success = ImageIO.write(image, format, outputStream)
                if (success) {
                    outputStream.toByteArray()
                } else {
                    logger.info("Failed to write image as $format")
                    null
                }
            }
        } catch (e: Exception) {
            logger.warn("Error converting image to byte array: ${e.message}")
            e.printStackTrace()
            null
        }

    /**
     * ignoreChanges is set before any write so the poll loop absorbs the change-count move this
     * call causes. clearContents comes first because NSPasteboard takes ownership and bumps the
     * count there before new data is added.
     */
    override fun setContent(item: ClipboardItem) {
        try {
            ignoreChanges = true
            val pasteboard = getGeneralPasteboardInstance()

            // Clear existing content
            this.msgSend.invokePointer(arrayOf(pasteboard, clearContentsSelector))

            val thumbnail = item.thumbnail
            val filePaths = item.filePaths
            val text = item.plainText

            // Only one source is written, chosen by priority: stored raw formats, then the
            // thumbnail image, then file URLs, then plain text. For example, an item with both
            // formatData and a thumbnail writes only its formats. An item with none of them leaves
            // the pasteboard cleared.
            if (item.formatData.data.isNotEmpty()) {
                writeFormats(pasteboard, item.formatData.data)
            } else if (thumbnail != null) {
                writeImage(pasteboard, thumbnail)
            } else if (filePaths != null && filePaths.isNotEmpty()) {
                writeFiles(pasteboard, filePaths)
            } else if (text != null) {
                setAvailableType(pasteboard, text, plainTextType)
            }
        } catch (e: Exception) {
            println("Error setting macOS clipboard: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Writes each stored UTI with its bytes. A failure on one format is logged and the rest are
     * still written. Plain text is then written a second time through setString:forType:.
     */
    private fun writeFormats(
        pasteboard: Pointer,
        formatData: Map<String, ByteArray>,
    ) {
        println(
            "Setting stored formats to clipboard: ${formatData.keys.joinToString(", ")}",
        )

        formatData.forEach { (mimeType, data) ->
            try {
                val typeString = toNSString(mimeType)

                // Create properly sized memory buffer
                val dataSize = data.size.toLong()
                // The bytes are staged in native memory because dataWithBytes:length: copies them
                // into the NSData, so the JNA buffer only has to live for this call.
                val dataMemory = com.sun.jna.Memory(dataSize)
                dataMemory.write(0, data, 0, data.size)

                val nsData =
                    msgSend.invokePointer(
                        arrayOf(
                            nsDataClass,
                            dataWithBytesSelector,
                            dataMemory,
                            dataSize,
                        ),
                    )

                if (nsData != null && nsData != Pointer.NULL) {
                    msgSend.invokePointer(
                        arrayOf(
                            pasteboard,
                            setDataSelector,
                            nsData,
                            typeString,
                        ),
                    )
                }
            } catch (e: Exception) {
                println("Error setting format $mimeType: ${e.message}")
            }
        }

        // The stored UTF-8 bytes are decoded and written again as a string with trailing NUL
        // characters removed; for example, hi followed by a NUL is written as hi.
        if (formatData.containsKey("public.utf8-plain-text")) {
            val textData = formatData["public.utf8-plain-text"]!!
            val textString = String(textData, StandardCharsets.UTF_8)
            setAvailableType(pasteboard, textString.trimEnd(0.toChar()), plainTextType)
        }
    }

    /**
     * Wraps the image bytes in NSData and writes them under one type chosen from their leading
     * bytes: PNG, then JPEG, and TIFF when neither matches.
     */
    private fun writeImage(
        pasteboard: Pointer,
        imageData: ByteArray,
    ) {
        try {
            // Create properly sized memory buffer
            val dataSize = imageData.size.toLong()
            val dataMemory = com.sun.jna.Memory(dataSize)
            dataMemory.write(0, imageData, 0, imageData.size)

            // Create NSData from image bytes
            val nsData =
                msgSend.invokePointer(
                    arrayOf(
                        nsDataClass,
                        dataWithBytesSelector,
                        dataMemory,
                        dataSize,
                    ),
                )

            if (nsData != null && nsData != Pointer.NULL) {
                // Detect image format and use appropriate type
                val isPng = isPng(imageData)
                val isJpeg = isJpeg(imageData)

                val type =
                    when {
                        isPng -> pngType
                        isJpeg -> jpegType
                        else -> tiffTypeAlt
                    }

                msgSend.invokePointer(arrayOf(pasteboard, setDataSelector, nsData, type))
            }
        } catch (e: Exception) {
            println("Error setting image on pasteboard: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Needs more than 8 bytes and compares only the first four with the PNG signature.
     */
    private fun isPng(data: ByteArray): Boolean =
        data.size > 8 &&
            data[0] == 0x89.toByte() &&
            data[1] == 0x50.toByte() &&
            data[2] == 0x4E.toByte() &&
            data[3] == 0x47.toByte()

    /**
     * Needs more than 2 bytes and compares the first two with the JPEG start marker.
     */
    private fun isJpeg(data: ByteArray): Boolean = data.size > 2 && data[0] == 0xFF.toByte() && data[1] == 0xD8.toByte()

    // Helper function to write file URLs to pasteboard
    private fun writeFiles(
        pasteboard: Pointer,
        filePaths: List<String>,
    ) {
        try {
            // Convert file paths to NSURL array
            val urlObjects = mutableListOf<Pointer>()

            // Each path becomes a file NSURL; null results are skipped, so the array can be
            // shorter than filePaths.
            filePaths.forEach { path ->
                val nsString = toNSString(path)
                val fileUrl = msgSend.invokePointer(arrayOf(nsUrlClass, fileUrlWithPathSelector, nsString))
                if (fileUrl != null) {
                    urlObjects.add(fileUrl)
                }
            }

            // With no URLs nothing is written, and the pasteboard stays cleared by setContent.
            if (urlObjects.isNotEmpty()) {
                // Create NSArray from NSURL objects
                val urlArray =
                    com.sun.jna.Memory((com.sun.jna.NativeLong.SIZE * urlObjects.size).toLong())
                urlObjects.forEachIndexed { index, url ->
                    urlArray.setPointer((index * com.sun.jna.NativeLong.SIZE).toLong(), url)
                }

                // arrayWithObjects:count: copies the pointers out of the native buffer, so the
                // buffer can be freed once this call returns.
                val nsArray =
                    msgSend.invokePointer(
                        arrayOf(
                            nsArrayClass,
                            arrayWithObjectsSelector,
                            urlArray,
                            urlObjects.size.toLong(),
                        ),
                    )
                if (nsArray != null && nsArray != Pointer.NULL) {
                    // Write URLs to pasteboard
                    msgSend.invokePointer(arrayOf(pasteboard, writeObjectsSelector, nsArray))
                }
            }
        } catch (e: Exception) {
            println("Error setting files on pasteboard: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * stringWithUTF8String: reads a NUL-terminated C string, so the buffer is one byte longer than
     * the UTF-8 data. For example, abc is encoded into 4 bytes with the last one zero.
     */
    private fun toNSString(str: String): Pointer {
        val bytes = str.toByteArray(StandardCharsets.UTF_8)

        // Make the native buffer size+1 so it is null-terminated.
        val size = bytes.size.toLong()
        val memory = Memory(size + 1L)
        memory.write(0, bytes, 0, bytes.size)
        memory.setByte(size, 0.toByte())

        return msgSend.invokePointer(arrayOf(nsStringClass, stringWithUtf8Selector, memory))
    }

    /**
     * Wraps the one type in an array and asks availableTypeFromArray:, which returns the first
     * listed type the pasteboard offers, or nil. A non-null result therefore means this type is
     * present.
     */
    private fun hasType(
        pasteboard: Pointer,
        type: Pointer,
    ): Boolean {
        val typesArray =
            msgSend.invokePointer(
                arrayOf(
                    nsArrayClass,
                    objC.sel_registerName("arrayWithObject:"),
                    type,
                ),
            )

        val availableType =
            this.msgSend.invokePointer(arrayOf(pasteboard, availableTypeSelector, typesArray))
        return availableType != null && availableType != Pointer.NULL
    }

    /**
     * Reads the pasteboard's string for a type and copies its UTF8String bytes into a Kotlin
     * String. It returns null when the type is absent or a call throws.
     */
    private fun readStringForType(
        pasteboard: Pointer,
        type: Pointer,
    ): String? =
        try {
            val typePtr =
                this.msgSend.invokePointer(
                    arrayOf(
                        pasteboard,
                        stringForTypeSelector,
                        type,
                    ),
                )
            if (typePtr != null && typePtr != Pointer.NULL) {
                val utf8Ptr =
                    this.msgSend.invokePointer(
                        arrayOf(
                            typePtr,
                            utf8StringSelector,
                        ),
                    )
                utf8Ptr?.getString(0)
            } else {
                null
            }
        } catch (e: Exception) {
            println("Error getting string for type: ${e.message}")
            null
        }

    /**
     * Returns the app name, icon bytes and window title. The pasteboard items are only checked to
     * be non-empty; the app itself is the frontmost application. The first choice is the running
     * app's icon re-encoded as PNG, then an icon loaded by bundle ID, and Unknown with nulls when
     * neither works.
     */
    private fun readSourceApp(pasteboard: Pointer): Triple<String, ByteArray?, String?> {
        return try {
            println("Getting source app info")

            // Get pasteboard items to access source information
            val itemsSelector = objC.sel_registerName("pasteboardItems")
            val items = this.msgSend.invokePointer(arrayOf(pasteboard, itemsSelector))

            if (items == null || items == Pointer.NULL) {
                println("No pasteboard items found")
                return Triple("Unknown", null, null)
            }

            val itemCount = this.msgSendInt.invokeInt(arrayOf(items, countSelector))
            println("Number of pasteboard items: $itemCount")

            // An empty pasteboard has no source to report, so no workspace lookup is made.
            if (itemCount <= 0) return Triple("Unknown", null, null)
            // Get the frontmost app as the source (NSWorkspace)
            val workspaceClass = objC.objc_getClass("NSWorkspace")
            val sharedWorkspaceSelector = objC.sel_registerName("sharedWorkspace")
            val workspace = msgSend.invokePointer(arrayOf(workspaceClass, sharedWorkspaceSelector))

            if (workspace != null && workspace != Pointer.NULL) {
                val frontmostAppSelector = objC.sel_registerName("frontmostApplication")
                val frontmostApp = msgSend.invokePointer(arrayOf(workspace, frontmostAppSelector))

                if (frontmostApp != null && frontmostApp != Pointer.NULL) {
                    // Get bundle identifier
                    val bundleIdSelector = objC.sel_registerName("bundleIdentifier")
                    // The bundle ID is used only by the loadAppIcon fallback and the log line.
                    val bundleId = readNSString(msgSend.invokePointer(arrayOf(frontmostApp, bundleIdSelector)))

                    // Get localized name
                    val nameSelector = objC.sel_registerName("localizedName")
                    val appName = readNSString(msgSend.invokePointer(arrayOf(frontmostApp, nameSelector)))

                    // Title: frontmost app's focused / main window title
                    var windowTitle: String?
                    try {
                        val pidSelector = objC.sel_registerName("processIdentifier")
                        val pid = this.msgSendInt.invokeInt(arrayOf(frontmostApp, pidSelector))
                        // A pid of zero or less is not passed to the Accessibility calls, and the
                        // title stays null.
                        windowTitle = if (pid > 0) getWindowTitle(pid) else null
                    } catch (e: Exception) {
                        println("Could not get window title: ${e.message}")
                        windowTitle = null
                    }

                    // Get icon as ByteArray immediately
                    val iconSelector = objC.sel_registerName("icon")
                    val icon = msgSend.invokePointer(arrayOf(frontmostApp, iconSelector))

                    if (icon != null && icon != Pointer.NULL) {
                        // Get TIFF representation immediately
                        val tiffSelector = objC.sel_registerName("TIFFRepresentation")
                        val tiffData = msgSend.invokePointer(arrayOf(icon, tiffSelector))

                        if (tiffData != null && tiffData != Pointer.NULL) {
                            // Get length and bytes immediately
                            val lengthSelector = objC.sel_registerName("length")
                            val length =
                                msgSendInt.invokeInt(arrayOf(tiffData, lengthSelector))

                            if (length > 0) {
                                val bytesSelector = objC.sel_registerName("bytes")
                                val bytesPtr = this.msgSend.invokePointer(arrayOf(tiffData, bytesSelector))

                                if (bytesPtr != null) {
                                    // Create ByteArray immediately while we have valid native pointers
                                    val byteArray = bytesPtr.getByteArray(0, length)

                                    // Re-encode the icon as PNG
                                    try {
                                        val imageIn = java.io.ByteArrayInputStream(byteArray)
                                        val javaImage =
                                            javax.imageio.ImageIO.read(imageIn)
                                        println(
                                            "Successfully created image: ${javaImage?.width}x${javaImage?.height}",
                                        )
                                        // If ImageIO cannot decode the TIFF, or the app name is
                                        // null, the !! throws. The catch below swallows that, and
                                        // execution falls through to the bundle-ID icon path.
                                        val iconBytes = encodeImage(javaImage!!)
                                        return Triple(appName!!, iconBytes, windowTitle)
                                    } catch (e: Exception) {
                                        println("Could not create image from bytes: ${e.message}")
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    }

                    println("Frontmost app: $appName ($bundleId)")


                    // The icon here comes from loadAppIcon and is raw TIFF, not re-encoded PNG. A
                    // null or empty name skips this and yields Unknown.
                    if (!appName.isNullOrEmpty()) {
                        return Triple(appName, loadAppIcon(bundleId), windowTitle)
                    }
                }
            }
            println("No source app info found")
            Triple("Unknown", null, null)
        } catch (e: Exception) {
            println("Error getting source app info: ${e.message}")
            e.printStackTrace()
            Triple("Unknown", null, null)
        }
    }

    /**
     * Resolves the application's URL from its bundle ID, turns it into a path, and asks
     * NSWorkspace for that file's icon, returning its TIFF bytes. Each missing step logs and
     * returns null.
     */
    private fun loadAppIcon(bundleId: String?): ByteArray? {
        if (bundleId == null) return null

        try {
            logger.info("Getting app icon for bundle ID: $bundleId")

            // Get NSWorkspace and use it to get icon for application
            val workspaceClass = objC.objc_getClass("NSWorkspace")
            val sharedWorkspaceSelector = objC.sel_registerName("sharedWorkspace")
            val sharedWorkspace =
                msgSend.invokePointer(arrayOf(workspaceClass, sharedWorkspaceSelector))

            if (sharedWorkspace == null || sharedWorkspace == Pointer.NULL) {
                logger.info("Could not get shared workspace")
                return null
            }

            // Get the application path using the bundle ID
            val appPathSelector = objC.sel_registerName("URLForApplicationWithBundleIdentifier:")
            // The bundle ID must be an NSString because URLForApplicationWithBundleIdentifier:
            // takes an object argument.
            val bundleIdNSString = toNSString(bundleId)
            val appUrl =
                msgSend.invokePointer(arrayOf(sharedWorkspace, appPathSelector, bundleIdNSString))
            val appPath =
                if (appUrl == null || appUrl == Pointer.NULL) {
                    null
                } else {
                    msgSend.invokePointer(arrayOf(appUrl, pathSelector))
                }

            if (appPath == null || appPath == Pointer.NULL) {
                logger.info("Could not get application path")
                return null
            }

            // Convert NSString to Kotlin string
            val pathString = readNSString(appPath)
            logger.info("App path: $pathString")

            // Get the icon for the application
            val iconSelector = objC.sel_registerName("iconForFile:")
            // The resolved appPath is passed as the argument to iconForFile:.
            val icon =
                msgSend.invokePointer(arrayOf(sharedWorkspace, iconSelector, appPath))

            if (icon == null || icon == Pointer.NULL) {
                logger.info("Could not get NSImage for app")
                return null
            }

            // Get TIFF representation immediately
            val tiffRepresentationSelector = objC.sel_registerName("TIFFRepresentation")
            val tiffData = msgSend.invokePointer(arrayOf(icon, tiffRepresentationSelector))

            if (tiffData == null || tiffData == Pointer.NULL) {
                logger.info("Could not get TIFF representation")
                return null
            }

            // Get data length and bytes immediately
            val lengthSelector = objC.sel_registerName("length")
            // The byte count must be positive, because it sizes the copy in getByteArray below.
            val length = msgSendInt.invokeInt(arrayOf(tiffData, lengthSelector))

            if (length <= 0) {
                logger.info("TIFF data length is 0")
                return null
            }

            val bytesSelector = objC.sel_registerName("bytes")
            val bytesPtr = msgSend.invokePointer(arrayOf(tiffData, bytesSelector))

            if (bytesPtr == null) {
                logger.info("Could not get bytes pointer")
                return null
            }

            // Create ByteArray immediately while we have valid native pointers
            val byteArray = bytesPtr.getByteArray(0, length)

            // Try to create a Java image immediately to verify the data
            try {
                val imageIn = java.io.ByteArrayInputStream(byteArray)
                val javaImage = javax.imageio.ImageIO.read(imageIn)
                logger.info(
                    "Successfully created image: ${javaImage?.width}x${javaImage?.height}",
                )
            } catch (e: Exception) {
                logger.info("Could not create image from bytes: ${e.message}")
                e.printStackTrace()
                return null
            }

            return byteArray
        } catch (e: Exception) {
            logger.warn("Error getting app icon: ${e.message}")
            e.printStackTrace()
        }
        return null
    }


    // Helper to read NSString
    private fun readNSString(nsString: Pointer?): String? {
        // Sends UTF8String and copies the C string into a Kotlin String. A null or NULL object, or
        // a null C pointer, gives null.
        if (nsString == null || nsString == Pointer.NULL) return null
        val utf8Ptr =
            msgSend.invokePointer(arrayOf(nsString, utf8StringSelector))
        return utf8Ptr?.getString(0)
    }

    // Helper to set a string for a pasteboard type
    private fun setAvailableType(
        pasteboard: Pointer,
        string: String,
        type: Pointer,
    ) {
        // The string value, despite the variable name, is converted to an NSString and stored
        // under the given type with setString:forType:.
        val typeString = toNSString(string)
        this.msgSend.invokePointer(arrayOf(pasteboard, setStringSelector, typeString, type))
    }

    // Helper to read string arrays
    private fun readStringArray(
        arrayPtr: Pointer,
        count: Int,
    ): List<String> {
        // Elements that cannot be read as strings are skipped, so the result can be shorter than
        // count.
        val strings = mutableListOf<String>()
        for (i in 0 until count) {
            val stringPtr =
                this.msgSend.invokePointer(arrayOf(arrayPtr, objectAtIndexSelector, i.toLong()))

            val str = readNSString(stringPtr)
            if (str != null) {
                strings.add(str)
            }
        }
        return strings
    }

    /**
     * Get the title of the focused (or main) window of the specified application using Accessibility API.
     *
     * @param pid Process identifier of the frontmost application
     * @return Window title as Kotlin String, or null if not available
     */
    private fun getWindowTitle(pid: Int): String? {
        return try {
            // NativeLibrary.getInstance returns a cached instance after the first load, so
            // repeated captures do not reload the framework.
            val applicationServices = NativeLibrary.getInstance("ApplicationServices")
            val axUIElementCreateApplication =
                applicationServices.getFunction("AXUIElementCreateApplication")

            // AXUIElementCreateApplication follows the Create rule, so appRef is an owned
            // reference; appRef and windowRef are released here once the title has been read.
            val appRef = axUIElementCreateApplication.invokePointer(arrayOf(pid))
            // No element for the pid means there is nothing to release, so the method returns
            // before the try/finally.
            if (appRef == null || appRef == Pointer.NULL) return null

            try {
            // Try focused window then main window
            var windowRef = copyAxAttribute(appRef, "AXFocusedWindow")
            // The focused window is tried first; the main window is used only when there is no
            // focused window or the focused-window lookup fails.
            if (windowRef == null || windowRef == Pointer.NULL) {
                windowRef = copyAxAttribute(appRef, "AXMainWindow")
            }
            if (windowRef == null || windowRef == Pointer.NULL) return null

            val title = getAxString(windowRef, "AXTitle")
            // The title is already a JVM String, so releasing the window element here does not
            // affect it; appRef is released in the finally block on every path.
            releaseCf(windowRef)
            title
            } finally {
                releaseCf(appRef)
            }
        } catch (e: Exception) {
            println("Error getting window title via Accessibility API: ${e.message}")
            null
        }
    }

    /**
     * Copy a CFTypeRef attribute value from an Accessibility element as a Pointer (new reference).
     */
    private fun copyAxAttribute(
        element: Pointer,
        attribute: String,
    ): Pointer? {
        // Follows the Copy rule: on success the returned reference belongs to the caller, who must
        // release it. Any nonzero AX error, for example when Accessibility access is not granted,
        // gives null.
        return try {
            val applicationServices = NativeLibrary.getInstance("ApplicationServices")
            val axUIElementCopyAttributeValue = applicationServices.getFunction("AXUIElementCopyAttributeValue")
            // The attribute name has to be a CFString, created here and released right after the
            // call whatever the result.
            val attrCF = createCfString(attribute) ?: return null
            val outRef = PointerByReference()
            val err = axUIElementCopyAttributeValue.invokeInt(arrayOf(element, attrCF, outRef))
            releaseCf(attrCF)
            if (err == 0) outRef.value else null
        } catch (e: Exception) {
            println("Error getting AX attribute: ${e.message}")
            null
        }
    }

    /**
     * Convenience to copy an AX attribute and return a Kotlin String.
     */
    private fun getAxString(
        element: Pointer,
        attribute: String,
    ): String? {
        // Copies the attribute, converts it, and releases the copied value before returning the
        // Kotlin String.
        return try {
            val value = copyAxAttribute(element, attribute) ?: return null
            if (value == Pointer.NULL) return null
            val str = cfStringToJava(value)
            releaseCf(value)
            str
        } catch (e: Exception) {
            println("Error getting AX string attribute: ${e.message}")
            null
        }
    }

    /**
     * Create a CFStringRef from a Kotlin String using CoreFoundation.
     */
    private fun createCfString(value: String): Pointer? {
        // Follows the Create rule, so the caller owns the returned CFString and must release it.
        // The attribute names passed in are ASCII, so JNA's conversion of the String argument to a
        // C string matches the declared UTF-8 encoding.
        return try {
            val coreFoundation = NativeLibrary.getInstance("CoreFoundation")
            val cfStringCreateWithCString = coreFoundation.getFunction("CFStringCreateWithCString")
            val kCFAllocatorDefault = Pointer.NULL
            val kCFStringEncodingUTF8 = 0x08000100
            cfStringCreateWithCString.invokePointer(
                arrayOf(kCFAllocatorDefault, value, kCFStringEncodingUTF8),
            )
        } catch (e: Exception) {
            println("Error creating CFString: ${e.message}")
            null
        }
    }

    /**
     * Convert a CFStringRef to Kotlin String.
     */
    private fun cfStringToJava(value: Pointer): String? {
        // CFStringGetCStringPtr returns a pointer only when the string's internal storage already
        // fits the requested encoding; otherwise it returns NULL and the copying path below runs.
        return try {
            val coreFoundation = NativeLibrary.getInstance("CoreFoundation")
            // Fast path: C string pointer
            val cfStringGetCStringPtr = coreFoundation.getFunction("CFStringGetCStringPtr")
            val kCFStringEncodingUTF8 = 0x08000100
            val cPtr = cfStringGetCStringPtr.invokePointer(arrayOf(value, kCFStringEncodingUTF8))
            if (cPtr != null && cPtr != Pointer.NULL) {
                return cPtr.getString(0, "UTF-8")
            }
            // Fallback: CFStringGetCString with buffer
            val cfStringGetLength = coreFoundation.getFunction("CFStringGetLength")
            val length = cfStringGetLength.invokeInt(arrayOf(value))
            if (length > 0) {
                // Length counts UTF-16 units, and each can need several UTF-8 bytes, so four bytes
                // per unit plus a terminator always fits. For example, length 10 gives a 44-byte
                // buffer.
                val buffer = ByteArray(((length + 1) * 4))
                val cfStringGetCString = coreFoundation.getFunction("CFStringGetCString")
                val ok =
                    cfStringGetCString.invokeInt(
                        arrayOf(value, buffer, buffer.size, kCFStringEncodingUTF8),
                    )
                // CFStringGetCString returns false when conversion fails or the buffer is too
                // small, which gives null. Native.toString stops at the first NUL byte.
                if (ok != 0) {
                    return Native.toString(buffer, "UTF-8")
                }
            }
            null
        } catch (e: Exception) {
            println("Error converting CFString to Java string: ${e.message}")
            null
        }
    }

    /**
     * Release a CoreFoundation object.
     */
    private fun releaseCf(value: Pointer) {
        // Callers pass only non-null references they own, since CFRelease must not get NULL. A
        // failure is logged instead of thrown so cleanup never breaks the caller.
        try {
            val coreFoundation = NativeLibrary.getInstance("CoreFoundation")
            val cfRelease = coreFoundation.getFunction("CFRelease")
            cfRelease.invokeVoid(arrayOf(value))
        } catch (e: Exception) {
            println("Error releasing CFString: ${e.message}")
        }
    }

    /**
     * Loaded through Native.load so these two runtime functions are called through typed Kotlin
     * methods; all message sends use the objc_msgSend Function fields instead.
     */
    interface ObjC : Library {
        fun objc_getClass(className: String): Pointer

        fun sel_registerName(selectorName: String): Pointer
    }
}
