/*
 * Opens one clipboard tool in a window. The tool chosen at creation sets the window title and is
 * handed to ToolsPane as the starting tool, along with the optional clipboard item and the
 * optional file-operation callback. The pane's back action closes the window, and the window keeps
 * no state beyond its constructor values.
 */
package biz.torsano.clipboard.ui.window

import androidx.compose.runtime.Composable

data class ToolsWindow(
    val initialTool: biz.torsano.clipboard.ui.components.ToolType,
    val clipboardItem: biz.torsano.clipboard.domain.model.ClipboardItem?,
    val onFileOperation: ((biz.torsano.clipboard.ui.components.ToolType, biz.torsano.clipboard.domain.model.ClipboardItem) -> Unit)?
) : Window2 {
    /**
     * This when has no else branch, so it must name every ToolType value, and a new value fails to
     * compile until it gets a title here. Being a val computed once, the title reflects
     * initialTool only: for example, HASH_CALCULATOR gives "Hash Calculator".
     */
    override val title: String = when (initialTool) {
        biz.torsano.clipboard.ui.components.ToolType.BASE64_ENCODE -> "Base64 Encoder"
        biz.torsano.clipboard.ui.components.ToolType.BASE64_DECODE -> "Base64 Decoder"
        biz.torsano.clipboard.ui.components.ToolType.URL_ENCODE -> "URL Encoder"
        biz.torsano.clipboard.ui.components.ToolType.URL_DECODE -> "URL Decoder"
        biz.torsano.clipboard.ui.components.ToolType.JSON_TO_YAML -> "JSON to YAML Converter"
        biz.torsano.clipboard.ui.components.ToolType.YAML_TO_JSON -> "YAML to JSON Converter"
        biz.torsano.clipboard.ui.components.ToolType.ASCII_TO_HEX -> "ASCII to HEX Converter"
        biz.torsano.clipboard.ui.components.ToolType.HEX_TO_ASCII -> "HEX to ASCII Converter"
        biz.torsano.clipboard.ui.components.ToolType.HEX_EDITOR -> "Hex Editor"
        biz.torsano.clipboard.ui.components.ToolType.HASH_CALCULATOR -> "Hash Calculator"
        biz.torsano.clipboard.ui.components.ToolType.COLOR_PICKER -> "Color Picker"
        biz.torsano.clipboard.ui.components.ToolType.UNIX_TIME_CONVERTER -> "Unix Time Converter"
        biz.torsano.clipboard.ui.components.ToolType.MERGE_FILES -> "File Concatenator"
        biz.torsano.clipboard.ui.components.ToolType.MERGE_ARCHIVES -> "Archive Merger"
        biz.torsano.clipboard.ui.components.ToolType.PRINT_ALL_PDFS -> "PDF Printer"
        biz.torsano.clipboard.ui.components.ToolType.MERGE_PDFS -> "PDF Merger"
        biz.torsano.clipboard.ui.components.ToolType.MERGE_VIDEOS -> "Video Merger"
        biz.torsano.clipboard.ui.components.ToolType.MERGE_AUDIO -> "Audio Merger"
        biz.torsano.clipboard.ui.components.ToolType.IMAGE_TO_ASCII -> "Image to ASCII Art"
        biz.torsano.clipboard.ui.components.ToolType.MERGE_CSV_FILES -> "CSV File Merger"
        biz.torsano.clipboard.ui.components.ToolType.MERGE_LOG_FILES -> "Log File Merger"
        biz.torsano.clipboard.ui.components.ToolType.CERTIFICATE_ANALYZER -> "Certificate Analyzer"
    }
    
    @Composable
    override fun Content(onClose: () -> Unit) {
        biz.torsano.clipboard.ui.screens.ToolsPane(
            initialTool = initialTool,
            clipboardItem = clipboardItem,
            onNavigateBack = onClose,
            onFileOperation = onFileOperation
        )
    }
}
