/*
 * Shows one tool for one clipboard item. The tool type is remembered from initialTool at first
 * composition, and a when picks the matching content. The text converters and the hash calculator
 * keep their inputs in state remembered here. The file tools pass the item back through
 * onFileOperation. The other tools get the item and copyText, which sets the text clipboard
 * through the injected ClipboardService in a coroutine of this composition.
 */
package biz.torsano.clipboard.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.domain.model.ContentType
import biz.torsano.clipboard.domain.services.ClipboardService
import biz.torsano.clipboard.ui.components.CertificateAnalyzerContent
import biz.torsano.clipboard.ui.components.ColorPickerContent
import biz.torsano.clipboard.ui.components.CsvMergerContent
import biz.torsano.clipboard.ui.components.HashCalculatorContent
import biz.torsano.clipboard.ui.components.HexEditorComponent
import biz.torsano.clipboard.ui.components.ImageToAsciiContent
import biz.torsano.clipboard.ui.components.LogMergerContent
import biz.torsano.clipboard.ui.components.TextConverterContent
import biz.torsano.clipboard.ui.components.ToolType
import biz.torsano.clipboard.ui.components.UnixTimeConverterContent
import biz.torsano.clipboard.ui.components.convert
import biz.torsano.clipboard.ui.theme.CunningClipboardTheme
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import java.io.File

/**
 * The body of the tools window: shows the content of the current tool (seeded from initialTool)
 * for the clipboard item it was opened on.
 */
@Composable
fun ToolsPane(
    initialTool: ToolType,
    clipboardItem: ClipboardItem?,
    onNavigateBack: () -> Unit,
    onFileOperation: ((ToolType, ClipboardItem) -> Unit)?,
) {
    // Remembered once without a key and never reassigned, so a different initialTool passed to the
    // same composition does not switch tools.
    val currentTool by remember { mutableStateOf(initialTool) }
    val service: ClipboardService = koinInject()
    val scope = rememberCoroutineScope()
    // Runs in the composition's coroutine scope, so a copy still pending when the pane leaves
    // composition is cancelled.
    val copyText: (String) -> Unit = { text -> scope.launch { service.setTextClipboard(text) } }

    CunningClipboardTheme {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        when (currentTool) {
            // All eight text converters share one content, and currentTool decides which
            // conversion runs.
            ToolType.BASE64_ENCODE, ToolType.BASE64_DECODE, ToolType.URL_ENCODE, ToolType.URL_DECODE,
            ToolType.JSON_TO_YAML, ToolType.YAML_TO_JSON, ToolType.ASCII_TO_HEX, ToolType.HEX_TO_ASCII -> {
                // Seeded once from the item's plain text, or empty when there is no item or no
                // text.
                var input by remember { mutableStateOf(clipboardItem?.plainText ?: "") }
                var output by remember { mutableStateOf("") }
                var error by remember { mutableStateOf<String?>(null) }
                // The error is cleared before each run and set only through convert's error
                // callback, so an old message never outlives a later run. The output always takes
                // whatever convert returns.
                TextConverterContent(
                    toolType = currentTool,
                    inputText = input,
                    convertedText = output,
                    error = error,
                    onInputChange = { input = it },
                    onConvert = {
                        error = null
                        output = convert(currentTool, input) { error = it }
                    }
                )
            }

            // The hex editor needs an item; without one only the NoItem text appears, as for the
            // file tools.
            ToolType.HEX_EDITOR -> if (clipboardItem != null) {
                HexEditorComponent(
                    item = clipboardItem,
                    onSave = { bytes ->
                        // A file is written in place, an image to a file in the home folder (as the
                        // edit window does); other items go back to the clipboard as text.
                        val path = clipboardItem.filePaths?.firstOrNull()
                            ?: if (clipboardItem.contentType == ContentType.IMAGE) {
                                // The file is named after the item id, so saving the same image
                                // again overwrites it. For items without a file or image, the
                                // bytes are decoded as UTF-8 before copying.
                                File(System.getProperty("user.home"), "clipboard-image-${clipboardItem.itemId}.png").absolutePath
                            } else null
                        if (path != null) File(path).writeBytes(bytes)
                        else copyText(String(bytes, Charsets.UTF_8))
                    },
                    onCancel = onNavigateBack
                )
            } else NoItem()

            ToolType.HASH_CALCULATOR -> {
                var text by remember { mutableStateOf(clipboardItem?.plainText ?: "") }
                // The polynomial texts live here, seeded with these values, and each edit in the
                // calculator is stored back through its callback.
                var crc32 by remember { mutableStateOf("0xEDB88320") }
                var crc16 by remember { mutableStateOf("0x1021") }
                HashCalculatorContent(
                    item = clipboardItem,
                    initialText = text,
                    hashTypes = listOf("MD5", "SHA-1", "SHA-256", "SHA-512", "CRC32", "CRC16"),
                    crc32Polynomial = crc32,
                    crc16Polynomial = crc16,
                    onTextUpdate = { text = it },
                    onCrc32PolynomialUpdate = { crc32 = it },
                    onCrc16PolynomialUpdate = { crc16 = it },
                    onCopyResult = copyText,
                )
            }

            // Both mergers get the service itself and onNavigateBack, and receive the item even
            // when it is null.
            ToolType.MERGE_CSV_FILES -> CsvMergerContent(clipboardItem, onNavigateBack, service)
            ToolType.MERGE_LOG_FILES -> LogMergerContent(clipboardItem, onNavigateBack, service)

            // These six tools need an item and only hand the work over through onFileOperation.
            ToolType.MERGE_FILES, ToolType.MERGE_ARCHIVES, ToolType.PRINT_ALL_PDFS, ToolType.MERGE_PDFS,
            ToolType.MERGE_VIDEOS, ToolType.MERGE_AUDIO -> if (clipboardItem != null) {
                FileOperationContent(currentTool, clipboardItem, onFileOperation)
            } else NoItem()

            ToolType.COLOR_PICKER -> ColorPickerContent(clipboardItem, copyText)
            ToolType.UNIX_TIME_CONVERTER -> UnixTimeConverterContent(clipboardItem, copyText)
            ToolType.IMAGE_TO_ASCII -> ImageToAsciiContent(clipboardItem, copyText)
            ToolType.CERTIFICATE_ANALYZER -> CertificateAnalyzerContent(clipboardItem, copyText)
        }
    }
    }
    }
}

/**
 * The shared placeholder for tools that were opened without a clipboard item.
 */
@Composable
private fun NoItem() {
    Text("No clipboard item selected for this tool.", modifier = Modifier.padding(16.dp))
}

/** The file list of the item and a button that starts the operation. */
@Composable
private fun FileOperationContent(
    tool: ToolType,
    item: ClipboardItem,
    onFileOperation: ((ToolType, ClipboardItem) -> Unit)?,
) {
    // Set after a click and never reset, so "Started." stays for the life of this content, and the
    // button stays enabled for more clicks.
    var started by remember { mutableStateOf(false) }
    // MERGE_AUDIO and any tool not listed fall through to the last label.
    val label = when (tool) {
        ToolType.MERGE_FILES -> "Concatenate Files"
        ToolType.MERGE_ARCHIVES -> "Merge Archives"
        ToolType.PRINT_ALL_PDFS -> "Print All PDFs"
        ToolType.MERGE_PDFS -> "Merge PDFs"
        ToolType.MERGE_VIDEOS -> "Merge Videos"
        else -> "Merge Audio"
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        // Lists each path of the item; with no paths, only the title and the button show.
        item.filePaths.orEmpty().forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Disabled when no onFileOperation was supplied, so started turns true only after the
            // operation was handed over.
            Button(
                onClick = {
                    onFileOperation?.invoke(tool, item)
                    started = true
                },
                enabled = onFileOperation != null
            ) { Text(label) }
            if (started) {
                Text("Started.", modifier = Modifier.padding(start = 12.dp))
            }
        }
    }
}
