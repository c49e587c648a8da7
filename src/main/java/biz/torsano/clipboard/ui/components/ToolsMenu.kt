/*
 * Shows a centered popup listing the clipboard tools that suit the current content, and reports
 * the chosen tool through callbacks. ToolsMenu asks getAvailableToolsSync for the list only when
 * the content type or file list changes. It then moves a highlighted index with the arrow keys and
 * picks a tool by Enter, by a one-key shortcut or by a click. Each pick calls onToolSelected
 * before onClose, while Escape, back and a click outside call only onClose. For file content the
 * list depends on file name suffixes and, for the video and audio merge entries, on whether an
 * ffmpeg process starts and exits with code 0.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import biz.torsano.clipboard.domain.model.ContentType

import kotlinx.coroutines.delay

/**
 * The popup is focusable so that its key handler can receive Escape, the arrows, Enter and the
 * shortcut keys. selectedText only decides whether the footer note is shown; it is not passed on
 * with the selected tool.
 */
@Composable
fun ToolsMenu(
    isVisible: Boolean,
    onClose: () -> Unit,
    onToolSelected: (ToolType) -> Unit,
    selectedText: String? = null,
    contentType: ContentType? = null,
    files: List<String>? = null
) {
    // Because of this early return, the state below lives only while the menu is visible, so
    // opening the menu again starts with index 0 and a new focus requester.
    if (!isVisible) return
    
    // Compute available tools
    val availableTools = remember(contentType, files) {
        // selectedText is not a key, so a change to it alone keeps the list. For file content this
        // call may start up to two ffmpeg processes and blocks until they exit, so it runs only
        // when contentType or files change.
        getAvailableToolsSync(contentType, files)
    }
    
    // Keyed on availableTools. The index returns to 0 if the list changes while the menu is
    // open.
    val selectedIndex = remember(availableTools) { mutableStateOf(0) }
    val requester = remember { FocusRequester() }

    // Request focus shortly after the menu opens
    LaunchedEffect(isVisible) {
        // isVisible is always true here because of the early return, so focus is requested once
        // each time the menu enters composition.
        if (isVisible) {
            // Focus is requested 100 ms after the effect starts. An exception from requestFocus is
            // swallowed, which leaves clicks working even if keys never reach the Card.
            delay(100)
            try {
                requester.requestFocus()
            } catch (e: Exception) {
                // Focus request failed, but component should still work
            }
        }
    }

    Popup(
        alignment = Alignment.Center,
        onDismissRequest = onClose,
        properties = PopupProperties(
            focusable = true,
            dismissOnBackPress = true,
            dismissOnClickOutside = true
        )
    ) {
        // The handler returns true for each key it acts on, which stops the event there, and false
        // for every other key.
        Card(
            modifier = Modifier
                .width(350.dp)
                .heightIn(max = 500.dp)
                .focusRequester(requester)
                .focusable()
                .onKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown) {
                        // Only key-down events are handled; key-up and other types fall to the
                        // final false, so one press acts once.
                        when (event.key) {
                            Key.Escape -> {
                                onClose()
                                true
                            }
                            Key.DirectionUp -> {
                                // Up stops at the first entry: from index 0 the index stays 0.
                                selectedIndex.value = (selectedIndex.value - 1).coerceAtLeast(0)
                                true
                            }
                            Key.DirectionDown -> {
                                // Down stops at the last entry: with three tools, index 2 stays 2
                                // on another press.
                                selectedIndex.value = (selectedIndex.value + 1).coerceAtMost(availableTools.size - 1)
                                true
                            }
                            Key.Enter -> {
                                // The highlighted tool is reported before the menu closes, the
                                // same order used for shortcuts and clicks.
                                onToolSelected(availableTools[selectedIndex.value].type)
                                onClose()
                                true
                            }
                            else -> {
                                // Handle direct shortcut keys
                                val shortcutChar = when (event.key) {
                                    // Letter keys map to upper-case chars whatever the shift
                                    // state, which matches the upper-case shortcuts stored in
                                    // getAvailableToolsSync.
                                    Key.One -> '1'
                                    Key.Two -> '2'
                                    Key.Three -> '3'
                                    Key.Four -> '4'
                                    Key.Five -> '5'
                                    Key.Six -> '6'
                                    Key.Seven -> '7'
                                    Key.Eight -> '8'
                                    Key.Nine -> '9'
                                    Key.Zero -> '0'
                                    Key.T -> 'T'
                                    Key.H -> 'H'
                                    Key.V -> 'V'
                                    Key.A -> 'A'
                                    Key.I -> 'I'
                                    Key.C -> 'C'
                                    Key.L -> 'L'
                                    Key.E -> 'E'
                                    else -> null
                                }
                                
                                // find returns the first tool with the char. No list built below
                                // gives one shortcut to two tools, so the first match is the only
                                // match.
                                val selectedTool = shortcutChar?.let { char ->
                                    availableTools.find { it.shortcut == char }
                                }
                                
                                if (selectedTool != null) {
                                    onToolSelected(selectedTool.type)
                                    onClose()
                                    true
                                } else {
                                    // A key with no mapping, or a mapped key that no listed tool
                                    // uses, such as '7' for image content, is left unhandled.
                                    false
                                }
                            }
                        }
                    } else {
                        false
                    }
                },
            shape = RoundedCornerShape(12.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            val density = LocalDensity.current
            val scrollState = rememberScrollState()
            
            // Keep the selected item scrolled into view
            LaunchedEffect(selectedIndex.value) {
                // Each row is treated as 48 dp tall: at density 2, index 3 scrolls to 3 × 96 = 288
                // px.
                val itemHeightPx = with(density) { 48.dp.toPx().toInt() }
                // This runs again on every index change, so arrow keys keep the highlighted row
                // near the top of the visible area.
                scrollState.animateScrollTo(selectedIndex.value * itemHeightPx)
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.primaryContainer)
                        .padding(16.dp)
                ) {
                    Text(
                        "Tools",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                }
                
                // Scrollable tools list
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(scrollState)
                        .padding(vertical = 8.dp)
                ) {
                    // Rows follow list order, so the row at a given position is the one
                    // selectedIndex and the scroll offset refer to. A click picks its own row's
                    // tool, whatever the highlight.
                    availableTools.forEachIndexed { index, tool ->
                        ToolMenuItemView(
                            item = tool,
                            isSelected = index == selectedIndex.value,
                            onClick = {
                                onToolSelected(tool.type)
                                onClose()
                            }
                        )
                    }
                }
                
                // The note depends only on selectedText being non-null; the text itself is never
                // shown.
                if (selectedText != null) {
                    HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
                    Text(
                        "Will process selected text",
                        modifier = Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

@Composable
private fun ToolMenuItemView(
    item: ToolMenuItem,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // clickable comes before the padding, so a click anywhere in the padded row counts. The
    // highlight is primaryContainer at 30% alpha.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .background(
                if (isSelected) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
                else Color.Transparent
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            item.label,
            style = MaterialTheme.typography.bodyMedium,
            color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
        )
        
        // Shortcut badge
        if (item.shortcut != null) {
            // Only items with a shortcut get a badge, and it shows the same char the key handler
            // matches.
            Surface(
                shape = RoundedCornerShape(4.dp),
                color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.5f)
            ) {
                Text(
                    item.shortcut.toString(),
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSecondaryContainer
                )
            }
        }
    }
}

// Checks whether an ffmpeg executable can be run
private fun isFfmpegAvailable(): Boolean {
    // Runs "ffmpeg -version" and waits for it to exit; only exit code 0 counts as available.
    return try {
        val process = ProcessBuilder("ffmpeg", "-version").start()
        try {
            process.waitFor()
            process.exitValue() == 0
        } finally {
            // The streams are closed and the process destroyed in finally, so each started process
            // is released whether waitFor returns or throws.
            process.outputStream.close()
            process.inputStream.close()
            process.errorStream.close()
            process.destroy()
        }
    } catch (e: Exception) {
        // Any exception yields false, for example when ProcessBuilder cannot find ffmpeg or
        // waitFor is interrupted, and the ffmpeg-based entries are then left out.
        false
    }
}

/**
 * Returns the entries in display order. selectedIndex and the scroll offset are positions in this
 * list.
 */
private fun getAvailableToolsSync(contentType: ContentType?, files: List<String>?): List<ToolMenuItem> {
    // A null contentType, and any type other than IMAGE or FILES, gets the fixed text tool list.
    return when (contentType) {
        // Image content gets a fixed list with shortcuts 1 to 3.
        ContentType.IMAGE -> listOf(
            ToolMenuItem(ToolType.HASH_CALCULATOR, "Hash Calculator", '1'),
            ToolMenuItem(ToolType.IMAGE_TO_ASCII, "Image to ASCII Art", '2'),
            ToolMenuItem(ToolType.HEX_EDITOR, "Hex Editor", '3')
        )
        ContentType.FILES -> {
            val items = mutableListOf<ToolMenuItem>()
            // Entries that may or may not appear take the next digit, while fixed entries use
            // letters that do not use up a digit. With three PDF paths the list is Hash '1', Hex
            // 'H', Concatenate '2', Merge PDFs '3', Print '4'. At most five digit entries exist,
            // so the digit never passes '5'.
            var shortcutNum = 1
            
            // Always add basic file tools
            items.add(ToolMenuItem(ToolType.HASH_CALCULATOR, "Generate File Hashes", shortcutNum.digitToChar()))
            shortcutNum++
            
            // Always add hex editor for files
            items.add(ToolMenuItem(ToolType.HEX_EDITOR, "Hex Editor", 'H'))
            
            // Add file concatenation option if multiple files
            if ((files?.size ?: 0) > 1) {
                // This entry needs more than one path, whatever their types. A null list counts as
                // size 0.
                items.add(ToolMenuItem(ToolType.MERGE_FILES, "Concatenate Files", shortcutNum.digitToChar()))
                shortcutNum++
            }
            
            // Extension checks
            val hasArchive = files?.any { 
                // Matching is on the lower-cased name, so ".ZIP" counts. One archive is enough,
                // unlike the PDF, CSV and log merges, which need two or more.
                val name = it.lowercase()
                name.endsWith(".zip") || name.endsWith(".rar") || name.endsWith(".7z") ||
                name.endsWith(".tar") || name.endsWith(".tar.gz") || name.endsWith(".tgz") ||
                name.endsWith(".tar.bz2") || name.endsWith(".tbz2") || name.endsWith(".gz") || 
                name.endsWith(".bz2") || name.endsWith(".xz")
            } ?: false
            
            // pdfCount drives two entries: Merge PDFs needs at least two PDFs, while Print All
            // PDFs needs only one.
            val pdfCount = files?.count { it.lowercase().endsWith(".pdf") } ?: 0
            val hasPdfs = pdfCount > 1
            
            // Video, audio, image, CSV, log and certificate files
            val videoExtensions = listOf(".mp4", ".avi", ".mkv", ".mov", ".wmv", ".flv", ".webm", ".m4v", ".3gp")
            // The inner any stops at the first matching suffix, so each file adds at most one to
            // the count.
            val videoCount = files?.count { file -> videoExtensions.any { ext -> file.lowercase().endsWith(ext) } } ?: 0
            val hasVideos = videoCount > 1
            
            val audioExtensions = listOf(".mp3", ".wav", ".flac", ".aac", ".ogg", ".wma", ".m4a", ".opus")
            val audioCount = files?.count { file -> audioExtensions.any { ext -> file.lowercase().endsWith(ext) } } ?: 0
            val hasAudio = audioCount > 1
            
            val imageExtensions = listOf(".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp", ".svg", ".ico")
            val imageCount = files?.count { file -> imageExtensions.any { ext -> file.lowercase().endsWith(ext) } } ?: 0
            
            val csvCount = files?.count { it.lowercase().endsWith(".csv") } ?: 0
            val hasCsv = csvCount > 1
            
            // A file counts as a log if it ends in ".log", or ends in ".txt" and contains "log"
            // anywhere. For example, "catalog.txt" counts.
            val logCount = files?.count { file -> 
                val name = file.lowercase()
                name.endsWith(".log") || (name.endsWith(".txt") && name.contains("log"))
            } ?: 0
            val hasLog = logCount > 1
            
            val certificateExtensions = listOf(".crt", ".cer", ".pem", ".p12", ".pfx", ".p7b", ".p7c", ".der")
            // Exactly one image is needed, whatever other files are present. With two images the
            // ASCII entry is left out.
            val singleImageOnly = imageCount == 1
            val hasSingleImage = singleImageOnly
            // A single certificate file of any listed suffix is enough.
            val hasCertificates = files?.any { file -> certificateExtensions.any { ext -> file.lowercase().endsWith(ext) } } ?: false
            
            // Add archive merge options
            if (hasArchive) {
                items.add(ToolMenuItem(ToolType.MERGE_ARCHIVES, "Merge Archives", shortcutNum.digitToChar()))
                shortcutNum++
            }
            
            // Add merge PDFs if we have at least 2 PDFs
            if (hasPdfs) {
                items.add(ToolMenuItem(ToolType.MERGE_PDFS, "Merge PDFs", shortcutNum.digitToChar()))
                shortcutNum++
            }
            
            // Add print all PDFs if we have any PDFs (even single ones)
            if (pdfCount > 0) {
                // Print All PDFs follows Merge PDFs when both apply, so it takes the next digit.
                // With one PDF and no other multi-file entries, it gets '2'.
                items.add(ToolMenuItem(ToolType.PRINT_ALL_PDFS, "Print All PDFs", shortcutNum.digitToChar()))
                shortcutNum++
            }
            
            // Add video merge options if we have at least 2 videos and FFmpeg is available
            if (hasVideos && isFfmpegAvailable()) {
                // Because of &&, ffmpeg is probed only when two or more videos exist. The audio
                // check below probes again, so with both kinds of media two processes run.
                items.add(ToolMenuItem(ToolType.MERGE_VIDEOS, "Merge Videos", 'V'))
            }
            
            // Add audio merge options if we have at least 2 audio files and FFmpeg is available
            if (hasAudio && isFfmpegAvailable()) {
                items.add(ToolMenuItem(ToolType.MERGE_AUDIO, "Merge Audio", 'A'))
            }
            
            // Add image to ASCII art option if we have a single image
            if (hasSingleImage) {
                // The ASCII entry uses the letter 'I', so it never shifts the digits of the
                // entries above it.
                items.add(ToolMenuItem(ToolType.IMAGE_TO_ASCII, "Image to ASCII Art", 'I'))
            }
            
            // Add CSV merge option if we have at least 2 CSV files
            if (hasCsv) {
                items.add(ToolMenuItem(ToolType.MERGE_CSV_FILES, "Merge CSV Files", 'C'))
            }
            
            // Add log merge option if we have at least 2 log files
            if (hasLog) {
                items.add(ToolMenuItem(ToolType.MERGE_LOG_FILES, "Merge Log Files", 'L'))
            }
            
            // Add certificate analyzer if we have certificate files
            if (hasCertificates) {
                items.add(ToolMenuItem(ToolType.CERTIFICATE_ANALYZER, "Certificate Analyzer", 'E'))
            }
            
            // The mutable list is returned as a read-only List. Its first two entries, Hash and
            // Hex, are present for every file selection, including a null one.
            items
        }
        else -> listOf(
            // Text processing tools
            ToolMenuItem(ToolType.BASE64_ENCODE, "Base64 Encode", '1'),
            ToolMenuItem(ToolType.BASE64_DECODE, "Base64 Decode", '2'),
            ToolMenuItem(ToolType.URL_ENCODE, "URL Encode", '3'),
            ToolMenuItem(ToolType.URL_DECODE, "URL Decode", '4'),
            ToolMenuItem(ToolType.JSON_TO_YAML, "JSON to YAML", '5'),
            ToolMenuItem(ToolType.YAML_TO_JSON, "YAML to JSON", '6'),
            ToolMenuItem(ToolType.ASCII_TO_HEX, "ASCII to HEX", '7'),
            ToolMenuItem(ToolType.HEX_TO_ASCII, "HEX to ASCII", '8'),
            ToolMenuItem(ToolType.HEX_EDITOR, "Hex Editor", '9'),
            ToolMenuItem(ToolType.HASH_CALCULATOR, "Hash Calculator", 'H'),
            ToolMenuItem(ToolType.COLOR_PICKER, "Color Picker", '0'),
            ToolMenuItem(ToolType.UNIX_TIME_CONVERTER, "Unix Time Converter", 'T')
        )
    }
}
