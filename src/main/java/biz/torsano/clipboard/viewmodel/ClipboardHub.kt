/*
 * Keeps the clipboard screen's state in a StateFlow and turns user actions into calls on the
 * clipboard service, the window stack and the importer. At construction one coroutine loads page 0
 * and then collects the service's item stream for as long as the scope lives. Search, paging and
 * the pinned filter each rewrite clipboardItems, hasMoreItems and currentPage, and loadMore reads
 * those same fields to decide which page and which query to continue. Text tools transform an
 * item's plainText and hand the result to addTextItem as a new item. File tools filter an item's
 * paths by suffix, ask for an output file with a Swing save dialog, build the result and put that
 * file on the clipboard.
 */
package biz.torsano.clipboard.viewmodel

import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.domain.services.ClipboardService
import biz.torsano.clipboard.icons.CunningLogger
import biz.torsano.clipboard.icons.ResourceLoader
import biz.torsano.clipboard.ui.components.ToolType
import biz.torsano.clipboard.ui.viewmodel.CopyItemsAction
import biz.torsano.clipboard.ui.viewmodel.CopyTextAction
import biz.torsano.clipboard.ui.viewmodel.DeleteItemsAction
import biz.torsano.clipboard.ui.window.WindowStack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.apache.pdfbox.io.RandomAccessStreamCache
import org.apache.pdfbox.multipdf.PDFMergerUtility
import java.io.File
import java.util.Base64
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * ViewModel for managing clipboard items and other utilities
 */
class ClipboardHub(
    internal val service: ClipboardService,
    private val windowStack: WindowStack,
    private val navigator: ClipboardImporter
) {
    
    private val logger = CunningLogger.factory.getLogger(this)
    /**
     * Every launch in this class runs on the Main dispatcher, and none of them switches context,
     * so the file copying, save dialogs and process waits below also run there.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    
    // UI State
    data class ClipboardViewState(
        val clipboardItems: List<ClipboardItem> = emptyList(),
        val selectedItem: ClipboardItem? = null,
        val searchText: String = "",
        val isDeepSearchEnabled: Boolean = false,
        val showPinnedOnly: Boolean = false,
        val isLoading: Boolean = false,
        val isSearching: Boolean = false,
        val hasMoreItems: Boolean = false,
        val currentPage: Int = 0,
        val error: String? = null
    )
    
    /**
     * Single source of truth for the screen. Every change goes through update with copy, which
     * retries atomically on contention, so concurrent launches that touch different fields do not
     * overwrite each other's changes.
     */
    internal val mutableState = MutableStateFlow(ClipboardViewState())
    val state: StateFlow<ClipboardViewState> = mutableState.asStateFlow()
    
    // Selected item flow
    internal val selectedItemFlow = MutableStateFlow<ClipboardItem?>(null)
    private val selectedItem: StateFlow<ClipboardItem?> = selectedItemFlow.asStateFlow()
    
    init {
        // The order matters: observeItems suspends for as long as the item stream keeps emitting,
        // so any call placed after it in this coroutine would wait on that stream. loadFirstPage
        // therefore runs first, so the list is filled once before live updates start.
        scope.launch {
            loadFirstPage()
            observeItems()
        }
    }
    
    /**
     * Load the first page of clipboard items
     */
    private suspend fun loadFirstPage() {
        // isLoading is set before the fetch so that loadMore refuses to start a second page
        // request while this one is in flight.
        mutableState.update { it.copy(isLoading = true) }
        
        try {
            // Page size is 20 here and in searchItems and loadMore. hasMoreItems is a guess from a
            // full page: 20 items gives true and 19 gives false. With exactly 20 items in total,
            // one extra loadMore fetches an empty page and then sets it to false.
            val items = service.fetchPage(0, 20)
            mutableState.update {
                it.copy(
                    clipboardItems = items,
                    isLoading = false,
                    hasMoreItems = items.size >= 20,
                    currentPage = 0
                )
            }
        } catch (e: Exception) {
            // On failure the previous clipboardItems are kept; only the loading flag and the
            // message change.
            mutableState.update {
                it.copy(
                    isLoading = false,
                    error = e.message ?: "Error loading clipboard items"
                )
            }
        }
    }
    
    /**
     * Observe clipboard items changes
     */
    private suspend fun observeItems() {
        // Each emission replaces the list only while no search text is set, so live updates do not
        // overwrite search results. The pinned filter is applied to every emission.
        service.observeItems().collect { items ->
            if (mutableState.value.searchText.isEmpty()) {
                val filteredItems = if (mutableState.value.showPinnedOnly) {
                    items.filter { it.isPinned }
                } else {
                    items
                }
                // The stream holds the newest 100 rows, so paging continues after them, and only
                // a full 100 can have more behind it.
                mutableState.update {
                    it.copy(
                        clipboardItems = filteredItems,
                        hasMoreItems = items.size >= 100,
                        currentPage = items.size / 20 - 1
                    )
                }
            }
        }
    }
    
    /**
     * Update search text and perform search
     */
    fun setSearchText(text: String) {
        // searchText is stored before anything is launched, because searchItems, loadMore and
        // observeItems all read it from state rather than from this argument.
        mutableState.update { it.copy(searchText = text) }
        
        // Clearing the text goes back to the first page, or to the pinned items while the pinned
        // filter is on, instead of searching for an empty string.
        if (text.isEmpty()) {
            // If search text is empty, load all items or the pinned ones
            scope.launch {
                if (mutableState.value.showPinnedOnly) {
                    val pinnedItems = service.fetchPage(0, 1000).filter { it.isPinned }
                    mutableState.update { if (it.showPinnedOnly) it.copy(clipboardItems = pinnedItems, hasMoreItems = false) else it }
                } else {
                    loadFirstPage()
                }
            }
        } else {
            // Perform search
            scope.launch {
                // Earlier launches are not cancelled; a search whose text is no longer the current
                // one drops its results.
                searchItems(text)
            }
        }
    }
    
    /**
     * Search clipboard items
     */
    private suspend fun searchItems(text: String) {
        // isSearching is set for the same reason as isLoading in loadFirstPage: loadMore refuses
        // to run while it is set.
        mutableState.update { it.copy(isSearching = true) }
        
        try {
            // The deep flag is read when the call is made, so a toggle made during a search
            // applies only to the next one.
            val results = service.searchItems(
                text, 
                deep = mutableState.value.isDeepSearchEnabled,
                page = 0, 
                size = 20
            )
            
            // The pinned filter runs on a single fetched page, and hasMoreItems is computed from
            // the filtered count. For example, 20 results with 5 pinned give 5, which is below 20,
            // so hasMoreItems becomes false.
            val filteredResults = if (mutableState.value.showPinnedOnly) {
                results.filter { it.isPinned }
            } else {
                results
            }
            
            mutableState.update {
                if (it.searchText != text) return@update it.copy(isSearching = false)
                it.copy(
                    clipboardItems = filteredResults,
                    isSearching = false,
                    hasMoreItems = filteredResults.size >= 20,
                    currentPage = 0
                )
            }
        } catch (e: Exception) {
            mutableState.update {
                it.copy(
                    isSearching = false,
                    error = e.message ?: "Error searching clipboard items"
                )
            }
        }
    }
    
    /**
     * Copy clipboard item to system clipboard
     */
    fun copyItem(item: ClipboardItem) {
        scope.launch {
            try {
                // The list is reordered only when reuseItem reports true. A false result leaves
                // the state unchanged and sets no error.
                val success = service.reuseItem(item)
                if (success) {
                    // Update the item order in the list (move to top)
                    mutableState.update { state ->
                        val updatedItems = state.clipboardItems.toMutableList()
                        // remove uses equality and removes the first match. If the item is not in
                        // the list, nothing is removed and it is still inserted at position 0.
                        // Example: [A, B, C] after copying C becomes [C, A, B].
                        updatedItems.remove(item)
                        updatedItems.add(0, item)
                        state.copy(clipboardItems = updatedItems)
                    }
                }
            } catch (e: Exception) {
                mutableState.update {
                    it.copy(error = e.message ?: "Error copying item to clipboard")
                }
            }
        }
    }
    
    /**
     * Delete clipboard item
     */
    fun deleteItem(item: ClipboardItem) {
        scope.launch {
            try {
                // Items are identified by itemId here. On success, every list entry with that id
                // is dropped, not only the instance that was passed in.
                val success = service.deleteItem(item.itemId)
                if (success) {
                    // Remove the item from the list
                    mutableState.update { state ->
                        val updatedItems = state.clipboardItems.filter { it.itemId != item.itemId }
                        state.copy(clipboardItems = updatedItems)
                    }
                }
                
                // Clear the selection
                selectedItemFlow.value = null
            } catch (e: Exception) {
                mutableState.update {
                    it.copy(error = e.message ?: "Error deleting item")
                }
            }
        }
    }
    
    /**
     * Delete multiple clipboard items
     */
    fun deleteItems(items: List<ClipboardItem>) {
        scope.launch {
            // The work is handed to DeleteItemsAction together with this hub; the outer launch lets
            // the caller return at once.
            DeleteItemsAction(this@ClipboardHub, items).runSuspend()
        }
    }
    
    /**
     * Pin/unpin clipboard item
     */
    fun togglePin(item: ClipboardItem) {
        scope.launch {
            try {
                val success = service.togglePin(item.itemId)
                if (success) {
                    // The flip is local: copy produces new item instances, so the new list differs
                    // and the StateFlow emits. Entries are matched by itemId, and all others are
                    // kept as they are. The new value comes from the item as it was before the
                    // toggle, so a database emission that already carries it is not flipped back.
                    mutableState.update { currentState ->
                        val updatedItems = currentState.clipboardItems.map {
                            if (it.itemId == item.itemId) {
                                it.copy(isPinned = !item.isPinned)
                            } else {
                                it
                            }
                        }
                        currentState.copy(clipboardItems = updatedItems)
                    }
                }
            } catch (e: Exception) {
                mutableState.update {
                    it.copy(error = e.message ?: "Error pinning item")
                }
            }
        }
    }
    
    /**
     * Toggle showing only pinned items
     */
    fun togglePinnedFilter() {
        // The flag and the page reset change in one update, so no reader sees the new filter with
        // an old page number.
        mutableState.update { it.copy(showPinnedOnly = !it.showPinnedOnly, currentPage = 0) }
        
        scope.launch {
            if (mutableState.value.showPinnedOnly) {
                // Show only pinned items
                val pinnedItems = service.fetchPage(0, 1000).filter { it.isPinned }
                // Dropped when the filter was turned off while fetching, so it can't hide the full list.
                mutableState.update { if (it.showPinnedOnly) it.copy(clipboardItems = pinnedItems, hasMoreItems = false) else it }
            } else {
                // Show all items
                loadFirstPage()
            }
        }
    }
    
    /**
     * Load more items (pagination)
     */
    fun loadMore() {
        // Paging runs only when no load or search is running, the pinned filter is off, and the
        // last page was full.
        if (mutableState.value.isLoading || 
            mutableState.value.isSearching || 
            mutableState.value.showPinnedOnly || 
            !mutableState.value.hasMoreItems) {
            return
        }
        
        scope.launch {
            mutableState.update { it.copy(isLoading = true) }
            
            try {
                // Continues from the last page loaded. After the first page, currentPage is 0, so
                // this fetches page 1, which holds items 20 to 39 if the service pages by the
                // given size.
                val nextPage = mutableState.value.currentPage + 1
                // The same branch choice as setSearchText: with search text, the next page of that
                // query is fetched with the current deep flag; without it, the next plain page is
                // fetched.
                val newItems = if (mutableState.value.searchText.isEmpty()) {
                    service.fetchPage(nextPage, 20)
                } else {
                    service.searchItems(
                        mutableState.value.searchText,
                        deep = mutableState.value.isDeepSearchEnabled,
                        page = nextPage,
                        size = 20
                    )
                }
                
                // New items are appended, never merged or de-duplicated. hasMoreItems comes from
                // the size of this page alone.
                mutableState.update {
                    it.copy(
                        clipboardItems = it.clipboardItems + newItems,
                        isLoading = false,
                        hasMoreItems = newItems.size >= 20,
                        currentPage = nextPage
                    )
                }
            } catch (e: Exception) {
                mutableState.update {
                    it.copy(
                        isLoading = false,
                        error = e.message ?: "Error loading more items"
                    )
                }
            }
        }
    }
    
    /**
     * Switch between plain search (searchable text) and deep search (full plain text) and run the
     * current search again.
     */
    fun toggleDeepSearch() {
        mutableState.update { it.copy(isDeepSearchEnabled = !it.isDeepSearchEnabled) }
        val text = mutableState.value.searchText
        if (text.isNotEmpty()) {
            scope.launch { searchItems(text) }
        }
    }

    /**
     * Merge the selected items into one item, copy it and show it first
     */
    fun copyItems(items: List<ClipboardItem>) {
        scope.launch {
            CopyItemsAction(this@ClipboardHub, items).runSuspend()
        }
    }

    /**
     * Pin multiple clipboard items
     */
    fun pinItems(items: List<ClipboardItem>) {
        scope.launch {
            // Unpinned items get pinned; a selection that is all pinned is unpinned (Ctrl+P is Pin/Unpin).
            items.filter { !it.isPinned }.ifEmpty { items }.forEach { togglePin(it) }
        }
    }
    
    /**
     * Compare two clipboard items in a diff window
     */
    fun compareItems(item1: ClipboardItem, item2: ClipboardItem) {
        // Only the window stack is called; no state in this hub changes.
        windowStack.showDiffWindow(item1, item2)
    }
    
    fun openSettings() {
        windowStack.showSettingsWindow()
        // The importer is closed after the window-stack call, the same pattern the tool openers
        // below follow.
        navigator.hideStatusWindow()
    }
    
    fun openWorkTime() {
        windowStack.showWorkTimeWindow()
        navigator.hideStatusWindow()
    }
    
    /**
     * Open the item in an edit window
     */
    fun editItem(item: ClipboardItem) {
        windowStack.showEditWindow(item)
    }
    
    /**
     * Encode selected clipboard item to Base64 and add to clipboard
     */
    fun encodeBase64(item: ClipboardItem) {
        // Items with null plainText are ignored silently. Text is encoded as UTF-8 bytes with the
        // standard alphabet and padding, so "hi" becomes "aGk=".
        item.plainText?.let { text ->
            try {
                val encodedValue = Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))
                addTextItem(encodedValue, "Base64 Encoded")
            } catch (e: Exception) {
                logger.warn("Failed to encode Base64", e)
            }
        }
    }
    
    /**
     * Decode selected clipboard item from Base64 and add to clipboard
     */
    fun decodeBase64(item: ClipboardItem) {
        item.plainText?.let { text ->
            try {
                // The decoder throws IllegalArgumentException on characters or padding outside the
                // standard alphabet. That is caught below, and nothing is added.
                val decodedBytes = Base64.getDecoder().decode(text)
                // Decoded bytes that are not valid UTF-8 become replacement characters instead of
                // failing.
                val decodedValue = String(decodedBytes, Charsets.UTF_8)
                addTextItem(decodedValue, "Base64 Decoded")
            } catch (e: Exception) {
                logger.warn("Failed to decode Base64", e)
            }
        }
    }
    
    /**
     * Encode selected clipboard item to URL format and add to clipboard
     */
    fun encodeUrl(item: ClipboardItem) {
        item.plainText?.let { text ->
            try {
                // This is form encoding, so a space becomes "+". Example: "a b&c" becomes
                // "a+b%26c".
                val encodedValue = java.net.URLEncoder.encode(text, "UTF-8")
                addTextItem(encodedValue, "URL Encoded")
            } catch (e: Exception) {
                logger.warn("Failed to encode URL", e)
            }
        }
    }
    
    /**
     * Decode selected clipboard item from URL format and add to clipboard
     */
    fun decodeUrl(item: ClipboardItem) {
        item.plainText?.let { text ->
            try {
                // The decoder turns "+" into a space and throws IllegalArgumentException on a
                // malformed percent sequence. That exception is caught and only logged.
                val decodedValue = java.net.URLDecoder.decode(text, "UTF-8")
                addTextItem(decodedValue, "URL Decoded")
            } catch (e: Exception) {
                logger.warn("Failed to decode URL", e)
            }
        }
    }
    
    /**
     * Convert JSON to YAML and open in editor
     */
    fun jsonToYaml(item: ClipboardItem) {
        // The tool openers all follow the same steps: register an editor of the given type with
        // the item, then close the importer.
        windowStack.addEditor(ToolType.JSON_TO_YAML, item)
        navigator.hideStatusWindow()
    }
    
    /**
     * Convert YAML to JSON and open in editor
     */
    fun yamlToJson(item: ClipboardItem) {
        windowStack.addEditor(ToolType.YAML_TO_JSON, item)
        navigator.hideStatusWindow()
    }
    
    /**
     * Open color picker
     */
    fun openColorPicker() {
        // The color picker gets no item, so null is passed where the others pass the clipboard
        // item.
        windowStack.addEditor(ToolType.COLOR_PICKER, null)
        navigator.hideStatusWindow()
    }
    
    /**
     * Calculate file hash and open in editor
     */
    fun calculateHash(item: ClipboardItem) {
        windowStack.addEditor(ToolType.HASH_CALCULATOR, item)
        navigator.hideStatusWindow()
    }
    
    /**
     * Open hex editor
     */
    fun openHexEditor(item: ClipboardItem) {
        windowStack.addEditor(ToolType.HEX_EDITOR, item)
        navigator.hideStatusWindow()
    }
    
    /**
     * Run a specialized tool on the given clipboard item
     */
    fun runTool(tool: ToolType, item: ClipboardItem) {
        // this::routeTool is passed as a callback. When it is called with a tool and an item, it
        // starts one of the file operations below.
        windowStack.addEditor(tool, item, this::routeTool)
        navigator.hideStatusWindow()
    }
    
    /**
     * Convert ASCII to HEX and add to clipboard
     */
    fun asciiToHex(item: ClipboardItem) {
        item.plainText?.let { text ->
            try {
                val bytes = text.toByteArray(Charsets.UTF_8)
                // Each UTF-8 byte becomes two upper-case hex digits separated by single spaces. A
                // negative Byte is formatted as its unsigned value, so "é" (bytes C3 A9) gives "C3
                // A9", and "Hi" gives "48 69".
                val hexString = bytes.joinToString(" ") { byte ->
                    "%02X".format(byte)
                }
                addTextItem(hexString, "ASCII to HEX")
            } catch (e: Exception) {
                logger.warn("Failed to convert ASCII to HEX", e)
            }
        }
    }
    
    /**
     * Convert HEX to ASCII and add to clipboard
     */
    fun hexToAscii(item: ClipboardItem) {
        item.plainText?.let { text ->
            try {
                // Clean the hex string - remove spaces, hyphens and colons
                val cleanHex = text.replace(" ", "").replace("-", "").replace(":", "")
                
                // Ensure even length
                if (cleanHex.length % 2 != 0) {
                    logger.warn("Hex string must have even number of characters")
                    // An odd count of hex digits ends the conversion here: return@let leaves the
                    // block, and no item is added.
                    return@let
                }
                
                val bytes = mutableListOf<Byte>()
                for (i in cleanHex.indices step 2) {
                    val hexByte = cleanHex.substring(i, i + 2)
                    // Each pair is parsed in base 16, so "4869" gives 0x48 and 0x69. A non-hex
                    // pair throws NumberFormatException, which is caught below.
                    val byteValue = hexByte.toInt(16).toByte()
                    bytes.add(byteValue)
                }
                
                // Despite the method name, the bytes are decoded as UTF-8, so multi-byte sequences
                // such as "C3A9" give "é", and invalid sequences become replacement characters.
                val asciiString = String(bytes.toByteArray(), Charsets.UTF_8)
                addTextItem(asciiString, "HEX to ASCII")
            } catch (e: Exception) {
                logger.warn("Failed to convert HEX to ASCII", e)
            }
        }
    }
    
    /**
     * Helper function to add text item to clipboard
     */
    private fun addTextItem(content: String, type: String) {
        scope.launch {
            // All text tools end here. The label passed in (for example "URL Encoded") goes with
            // the content to CopyTextAction, together with this hub.
            CopyTextAction(this@ClipboardHub, content, type).runSuspend()
        }
    }
    
    /**
     * Merge files contained in ClipboardItem into one file
     */
    fun mergeFiles(item: ClipboardItem) {
        scope.launch {
            try {
                logger.debug("Merging files for item ${item.itemId}")
                // Blank paths are dropped. A null filePaths stays null, and isNullOrEmpty treats
                // it the same as an empty list.
                val filePaths = item.filePaths?.filter { it.isNotBlank() }
                
                if (filePaths.isNullOrEmpty()) {
                    logger.error("No files found to merge")
                    return@launch
                }
                
                logger.debug("Found ${filePaths.size} files to merge")
                
                // Count archive and regular files for logging
                val archiveFiles = filePaths.filter { isArchive(it) }
                val regularFiles = filePaths.filter { !isArchive(it) }
                
                logger.debug("Archive files: ${archiveFiles.size}, Regular files: ${regularFiles.size}")
                
                // Allow user to choose output location and filename
                val outputFile = chooseOutputFile("concatenated_files.bin", "All Files", "*")
                val success = if (outputFile != null) {
                    // Files are joined byte by byte in the order of filePaths.
                    concatenateFiles(filePaths, outputFile)
                } else {
                    logger.debug("File concatenation cancelled by user")
                    false
                }
                
                // The null check looks redundant but is needed for the compiler: it smart-casts
                // outputFile to non-null for addFileToClipboard.
                if (success && outputFile != null) {
                    logger.debug("File merge completed successfully")
                    // Add the resulting file to the clipboard
                    addFileToClipboard(outputFile)
                } else {
                    logger.warn("File merge failed")
                }
            } catch (e: Exception) {
                logger.warn("Error merging files: ${e.message}")
            }
        }
    }
    
    /**
     * Merge archive files contained in ClipboardItem into one archive
     */
    fun mergeArchives(item: ClipboardItem) {
        scope.launch {
            try {
                logger.debug("Merging archives for item ${item.itemId}")
                
                val filePaths = item.filePaths?.filter { it.isNotBlank() }
                
                if (filePaths.isNullOrEmpty()) {
                    logger.error("No files found to merge")
                    return@launch
                }
                
                logger.debug("Found ${filePaths.size} files to merge")
                
                // Only paths with an archive suffix take part; other files in the item are
                // silently left out.
                val archiveFiles = filePaths.filter { isArchive(it) }
                
                if (archiveFiles.isEmpty()) {
                    logger.error("No archive files found to merge")
                    return@launch
                }
                
                logger.debug("Found ${archiveFiles.size} archive files to merge")
                
                // Allow user to choose output location and filename
                val outputFile = chooseOutputFile("merged_archives.zip", "ZIP Archives", "zip")
                val success = if (outputFile != null) {
                    mergeArchiveFiles(archiveFiles, outputFile)
                } else {
                    logger.debug("Archive merge cancelled by user")
                    false
                }
                
                if (success && outputFile != null) {
                    logger.debug("Archive merge completed successfully")
                    // Add the resulting file to the clipboard
                    addFileToClipboard(outputFile)
                } else {
                    logger.warn("Archive merge failed")
                }
            } catch (e: Exception) {
                logger.warn("Error merging archives: ${e.message}")
            }
        }
    }
    
    /**
     * Print all PDF files in a ClipboardItem
     */
    fun printPdfs(item: ClipboardItem) {
        scope.launch {
            try {
                logger.debug("Printing all PDFs for item ${item.itemId}")
                val filePaths = item.filePaths?.filter { it.isNotBlank() }
                
                // The match is case-insensitive, so "Report.PDF" is included. A null filePaths
                // gives null here, which the check below rejects.
                val pdfFiles = filePaths?.filter { it.lowercase().endsWith(".pdf") }
                if (pdfFiles.isNullOrEmpty()) {
                    logger.error("No PDF files found to print")
                    return@launch
                }
                
                logger.debug("Found ${pdfFiles.size} PDF files to print")
                
                var printedCount = 0
                for (pdfPath in pdfFiles) {
                    val file = File(pdfPath)
                    // A missing or unreadable file is logged and skipped, and it does not count as
                    // printed.
                    if (file.exists() && file.canRead()) {
                        logger.debug("Printing PDF: ${file.name}")
                        val success = printFile(file)
                        if (success) {
                            printedCount++
                        }
                    } else {
                        logger.error("Cannot read PDF file: $pdfPath")
                    }
                }
                
                // Example: with three PDFs where one is unreadable, this logs "Printed 2 out of
                // 3".
                logger.debug("PDF printing completed. Printed $printedCount out of ${pdfFiles.size} files.")
                
            } catch (e: Exception) {
                logger.warn("Error printing PDFs: ${e.message}")
            }
        }
    }
    
    /**
     * Merge all PDF files in a ClipboardItem into one PDF
     */
    fun mergePdfs(item: ClipboardItem) {
        scope.launch {
            try {
                logger.debug("Merging PDFs for item ${item.itemId}")
                val filePaths = item.filePaths?.filter { it.isNotBlank() }
                
                val pdfFiles = filePaths?.filter { it.lowercase().endsWith(".pdf") }
                // Merging needs at least two PDFs. When the item has no paths at all, the message
                // shows "null" as the count.
                if (pdfFiles == null || pdfFiles.size < 2) {
                    logger.error("Need at least 2 PDF files to merge, found ${pdfFiles?.size}")
                    return@launch
                }
                
                logger.debug("Found ${pdfFiles.size} PDF files to merge")
                
                // Allow user to choose output location and filename
                val outputFile = chooseOutputFile("merged.pdf", "PDF Files", "pdf")
                // A cancelled dialog ends the merge before any output is written.
                if (outputFile == null) {
                    logger.debug("PDF merge cancelled by user")
                    return@launch
                }
                val success = mergePdfFiles(pdfFiles, outputFile)
                
                if (success) {
                    logger.debug("PDF merge completed successfully to: ${outputFile.absolutePath}")
                    // Add the resulting file to the clipboard
                    addFileToClipboard(outputFile)
                } else {
                    logger.warn("PDF merge failed")
                }
            } catch (e: Exception) {
                logger.warn("Error merging PDFs: ${e.message}")
            }
        }
    }
    
    /**
     * Merge all video files in a ClipboardItem into one video
     */
    fun mergeVideos(item: ClipboardItem) {
        scope.launch {
            try {
                logger.debug("Merging videos for item ${item.itemId}")
                val filePaths = item.filePaths?.filter { it.isNotBlank() }
                
                // Nine container suffixes are accepted, matched case-insensitively. Files with
                // other suffixes are left out without a message.
                val videoFiles = filePaths?.filter { 
                    val lower = it.lowercase()
                    lower.endsWith(".mp4") || lower.endsWith(".avi") || lower.endsWith(".mkv") || 
                    lower.endsWith(".mov") || lower.endsWith(".wmv") || lower.endsWith(".flv") || 
                    lower.endsWith(".webm") || lower.endsWith(".m4v") || lower.endsWith(".3gp")
                }
                
                if (videoFiles == null || videoFiles.size < 2) {
                    logger.error("Need at least 2 video files to merge, found ${videoFiles?.size}")
                    return@launch
                }
                
                logger.debug("Found ${videoFiles.size} video files to merge")
                
                // Allow user to choose output location and filename
                val outputFile = chooseOutputFile("merged_video.mp4", "MP4 Video Files", "mp4")
                if (outputFile == null) {
                    logger.debug("Video merge cancelled by user")
                    return@launch
                }
                val success = mergeVideoFiles(videoFiles, outputFile)
                
                if (success) {
                    logger.debug("Video merge completed successfully to: ${outputFile.absolutePath}")
                    // Add the resulting file to the clipboard
                    addFileToClipboard(outputFile)
                } else {
                    logger.warn("Video merge failed")
                }
            } catch (e: Exception) {
                logger.warn("Error merging videos: ${e.message}")
            }
        }
    }
    
    /**
     * Merge all audio files in a ClipboardItem into one audio file
     */
    fun mergeAudio(item: ClipboardItem) {
        scope.launch {
            try {
                logger.debug("Merging audio files for item ${item.itemId}")
                val filePaths = item.filePaths?.filter { it.isNotBlank() }
                
                // Eight audio suffixes are accepted, matched case-insensitively. The output is
                // always given an .mp3 name.
                val audioFiles = filePaths?.filter { 
                    val lower = it.lowercase()
                    lower.endsWith(".mp3") || lower.endsWith(".wav") || lower.endsWith(".flac") || 
                    lower.endsWith(".aac") || lower.endsWith(".ogg") || lower.endsWith(".wma") || 
                    lower.endsWith(".m4a") || lower.endsWith(".opus")
                }
                
                if (audioFiles == null || audioFiles.size < 2) {
                    logger.error("Need at least 2 audio files to merge, found ${audioFiles?.size}")
                    return@launch
                }
                
                logger.debug("Found ${audioFiles.size} audio files to merge")
                
                // Allow user to choose output location and filename
                val outputFile = chooseOutputFile("merged_audio.mp3", "MP3 Audio Files", "mp3")
                if (outputFile == null) {
                    logger.debug("Audio merge cancelled by user")
                    return@launch
                }
                val success = mergeAudioFiles(audioFiles, outputFile)
                
                if (success) {
                    logger.debug("Audio merge completed successfully to: ${outputFile.absolutePath}")
                    // Add the resulting file to the clipboard
                    addFileToClipboard(outputFile)
                } else {
                    logger.warn("Audio merge failed")
                }
            } catch (e: Exception) {
                logger.warn("Error merging audio files: ${e.message}")
            }
        }
    }
    
    /**
     * Merge PDF files into a single PDF
     */
    private suspend fun mergePdfFiles(pdfFiles: List<String>, outputFile: File): Boolean {
        return try {
            // The output path goes to merger.a first, then each readable input file in list order,
            // then merger.a is called with a null l.a? argument. The cast on null selects that
            // overload. Any exception in these calls makes the method return false.
            val merger = PDFMergerUtility()
            merger.destinationFileName = outputFile.absolutePath
            
            for (pdfPath in pdfFiles) {
                val file = File(pdfPath)
                if (file.exists() && file.canRead()) {
                    logger.debug("Adding PDF file: ${file.name}")
                    merger.addSource(file)
                } else {
                    // Unreadable inputs are skipped without failing the merge, so true is still
                    // returned when some inputs were left out.
                    logger.error("Cannot read PDF file: $pdfPath")
                }
            }
            
            logger.debug("Merging PDFs to: ${outputFile.absolutePath}")
            merger.mergeDocuments(null as RandomAccessStreamCache.StreamCacheCreateFunction?)
            logger.debug("PDF merge completed. Output file: ${outputFile.absolutePath}")
            true
        } catch (e: Exception) {
            logger.warn("Failed to merge PDFs: ${e.message}")
            false
        }
    }
    
    
    /**
     * Check if a file is an archive
     */
    private fun isArchive(filePath: String): Boolean {
        // The check is a case-insensitive suffix test, so "Backup.TGZ" counts as an archive. ".gz"
        // alone also matches, which covers ".tar.gz" anyway.
        val lowerPath = filePath.lowercase()
        return lowerPath.endsWith(".zip") || 
               lowerPath.endsWith(".rar") || 
               lowerPath.endsWith(".7z") ||
               lowerPath.endsWith(".tar") ||
               lowerPath.endsWith(".tar.gz") ||
               lowerPath.endsWith(".tgz") ||
               lowerPath.endsWith(".tar.bz2") ||
               lowerPath.endsWith(".tbz2") ||
               lowerPath.endsWith(".gz") ||
               lowerPath.endsWith(".bz2") ||
               lowerPath.endsWith(".xz")
    }
    
    /**
     * Merge archive files into a single archive
     */
    private fun mergeArchiveFiles(archiveFiles: List<String>, outputFile: File): Boolean {
        return try {
            // Opening the stream creates or truncates the output file before any input is read.
            val outputStream = java.util.zip.ZipOutputStream(java.io.FileOutputStream(outputFile))
            // One name set is shared across all archives, so entry names stay unique across the
            // whole output and not only within one source archive.
            val addedFileNames = mutableSetOf<String>()
            
            for (archivePath in archiveFiles) {
                val archiveFile = File(archivePath)
                if (archiveFile.exists() && archiveFile.canRead()) {
                    logger.debug("Extracting archive: ${archiveFile.name}")
                    
                    // ZIP archives are extracted and their entries merged
                    if (archivePath.lowercase().endsWith(".zip")) {
                        addZipEntries(archiveFile, outputStream, addedFileNames)
                    } else {
                        // For non-zip archives, just add as a file
                        logger.debug("Adding unsupported archive as file: ${archiveFile.name}")
                        val entry = archiveFile.name
                        addFileEntry(archiveFile, outputStream, addedFileNames, entry)
                    }
                }
            }
            
            // Closing the ZipOutputStream writes the archive's central directory; without it the
            // output is not a readable ZIP. Errors inside addZipEntries and addFileEntry are
            // caught there, so true can be returned even when some entries are missing.
            outputStream.close()
            logger.debug("Archive merge completed successfully")
            true
        } catch (e: Exception) {
            logger.warn("Failed to merge archives: ${e.message}")
            false
        }
    }
    
    /**
     * Concatenate files into a single file
     */
    private fun concatenateFiles(filePaths: List<String>, outputFile: File): Boolean {
        return try {
            // The output is truncated first, and each input is then appended in turn. Inputs of 3
            // and 5 bytes give an 8-byte file.
            java.io.FileOutputStream(outputFile).use { outputStream ->
            
            for (filePath in filePaths) {
                val file = File(filePath)
                if (file.exists() && file.canRead()) {
                    logger.debug("Concatenating file: ${file.name}")
                    java.nio.file.Files.copy(file.toPath(), outputStream)
                } else {
                    logger.error("Cannot read file: $filePath")
                }
            }
            
            }
            logger.debug("File concatenation completed successfully")
            true
        } catch (e: Exception) {
            logger.warn("Failed to concatenate files: ${e.message}")
            false
        }
    }
    
    
    /**
     * Add ZIP entries to output stream, handling filename conflicts
     */
    private fun addZipEntries(zipFile: File, outputStream: java.util.zip.ZipOutputStream, addedNames: MutableSet<String>) {
        try {
            java.util.zip.ZipInputStream(java.io.FileInputStream(zipFile)).use { zipInputStream ->
            var entry = zipInputStream.nextEntry
            
            while (entry != null) {
                // Directory entries are skipped. File entries keep their full names, such as
                // "dir/a.txt", so the folders are implied by those names.
                if (!entry.isDirectory) {
                    val originalName = entry.name
                    var uniqueName = originalName
                    var counter = 1
                    
                    // Handle filename conflicts
                    while (addedNames.contains(uniqueName)) {
                        // On a clash, the suffix is inserted before the last dot of the original
                        // name. A second "a.txt" becomes "a_1.txt" and a third "a_2.txt". Because
                        // each try is built from originalName, the counters do not pile up as
                        // "a_1_2.txt".
                        val extension = if (originalName.contains(".")) {
                            originalName.substring(originalName.lastIndexOf("."))
                        } else ""
                        val baseName = if (originalName.contains(".")) {
                            originalName.substring(0, originalName.lastIndexOf("."))
                        } else originalName
                        uniqueName = "${baseName}_$counter$extension"
                        counter++
                    }
                    
                    addedNames.add(uniqueName)
                    outputStream.putNextEntry(java.util.zip.ZipEntry(uniqueName))
                    
                    // Copy the file content
                    val buffer = ByteArray(1024)
                    // ZipInputStream.read returns -1 at the end of the current entry, so the loop
                    // copies exactly one entry's bytes.
                    var bytesRead = zipInputStream.read(buffer)
                    while (bytesRead > 0) {
                        outputStream.write(buffer, 0, bytesRead)
                        bytesRead = zipInputStream.read(buffer)
                    }
                    
                    outputStream.closeEntry()
                }
                // Closing the input entry moves the stream past any unread bytes, so the next call
                // to nextEntry starts on a fresh entry.
                zipInputStream.closeEntry()
                entry = zipInputStream.nextEntry
            }
            
            }
        } catch (e: Exception) {
            // A failure ends the processing of this ZIP only. Entries already written stay in the
            // output, and the caller continues with the next archive.
            logger.warn("Error extracting ZIP file ${zipFile.name}: ${e.message}")
        }
    }
    
    /**
     * Add a single file entry to output stream, handling filename conflicts
     */
    private fun addFileEntry(file: File, outputStream: java.util.zip.ZipOutputStream, addedNames: MutableSet<String>, originalName: String) {
        try {
            // The name rule is the same as in addZipEntries. Two "data.rar" files from different
            // folders are stored as "data.rar" and "data_1.rar".
            var uniqueName = originalName
            var counter = 1
            
            // Handle filename conflicts
            while (addedNames.contains(uniqueName)) {
                val extension = if (originalName.contains(".")) {
                    originalName.substring(originalName.lastIndexOf("."))
                } else ""
                val baseName = if (originalName.contains(".")) {
                    originalName.substring(0, originalName.lastIndexOf("."))
                } else originalName
                uniqueName = "${baseName}_$counter$extension"
                counter++
            }
            
            addedNames.add(uniqueName)
            outputStream.putNextEntry(java.util.zip.ZipEntry(uniqueName))
            
            java.io.FileInputStream(file).use { fileInputStream ->
            val buffer = ByteArray(1024)
            var bytesRead = fileInputStream.read(buffer)
            while (bytesRead > 0) {
                outputStream.write(buffer, 0, bytesRead)
                bytesRead = fileInputStream.read(buffer)
            }
            
            }
            outputStream.closeEntry()
        } catch (e: Exception) {
            logger.warn("Error adding file ${file.name} to archive: ${e.message}")
        }
    }
    
    /**
     * Show file save dialog and get user selection
     */
    private suspend fun chooseOutputFile(defaultFileName: String, fileTypeDescription: String, extension: String): File? {
        return try {
            val fileChooser = javax.swing.JFileChooser()
            // The title depends only on the extension. "*", "pdf" and "zip" have their own titles,
            // and anything else, such as mp4 or mp3, gets the generic one.
            val dialogTitle = when (extension) {
                "*" -> "Save Concatenated Files As..."
                "pdf" -> "Save Merged PDF As..."
                "zip" -> "Save Merged Archive As..."
                else -> "Save File As..."
            }
            fileChooser.dialogTitle = dialogTitle
            // Only a bare name is set, so the dialog proposes it in the chooser's current
            // directory.
            fileChooser.selectedFile = File(defaultFileName)
            
            if (extension != "*") {
                fileChooser.fileFilter = FileNameExtensionFilter(fileTypeDescription, extension)
            }
            
            // The null parent means the dialog is not tied to any window. showSaveDialog blocks
            // until the user closes it.
            val result = fileChooser.showSaveDialog(null)
            
            if (result == javax.swing.JFileChooser.APPROVE_OPTION) {
                var selectedFile = fileChooser.selectedFile
                
                // Ensure the file has the correct extension (skip for wildcard)
                if (extension != "*" && !selectedFile.name.lowercase().endsWith(".$extension")) {
                    selectedFile = File("${selectedFile.absolutePath}.$extension")
                }
                
                selectedFile
            } else {
                null
            }
        } catch (e: Exception) {
            logger.warn("Error showing save file dialog: ${e.message}")
            // Errors return null, which callers cannot tell apart from a cancelled dialog.
            null
        }
    }
    
    /**
     * Print a single file using system command
     */
    private fun printFile(file: File): Boolean {
        return try {
            // The platform is detected by substring. Anything that is neither Windows nor macOS
            // falls through to the lpr branch.
            val os = System.getProperty("os.name").lowercase()
            
            when {
                os.contains("win") -> {
                    // On Windows, use the print command to send directly to default printer
                    val command = listOf("cmd", "/c", "start", "/print", "\"\"", "\"${file.absolutePath}\"")
                    logger.debug("Executing print command: ${command.joinToString(" ")}")
                    val process = ProcessBuilder(command).start()
                    // waitFor blocks this coroutine until the command exits. Exit code 0 is
                    // counted as success, and that reflects only the command, not the finished
                    // printout.
                    val exitCode = process.waitFor()
                    
                    if (exitCode == 0) {
                        logger.debug("Successfully sent ${file.name} to printer")
                        true
                    } else {
                        logger.warn("Print command failed with exit code: $exitCode")
                        false
                    }
                }
                os.contains("mac") -> {
                    // On Mac, use lpr command which sends directly to default printer
                    val command = listOf("lpr", file.absolutePath)
                    logger.debug("Executing print command: ${command.joinToString(" ")}")
                    val process = ProcessBuilder(command).start()
                    val exitCode = process.waitFor()
                    
                    if (exitCode == 0) {
                        logger.debug("Successfully sent ${file.name} to printer")
                        true
                    } else {
                        logger.warn("Print command failed with exit code: $exitCode")
                        false
                    }
                }
                else -> {
                    // On other systems, use lpr command which sends directly to default printer
                    val command = listOf("lpr", file.absolutePath)
                    logger.debug("Executing print command: ${command.joinToString(" ")}")
                    val process = ProcessBuilder(command).start()
                    val exitCode = process.waitFor()
                    
                    if (exitCode == 0) {
                        logger.debug("Successfully sent ${file.name} to printer")
                        true
                    } else {
                        logger.warn("Print command failed with exit code: $exitCode")
                        false
                    }
                }
            }
        } catch (e: Exception) {
            logger.warn("Failed to print PDF ${file.name}: ${e.message}")
            false
        }
    }
    
    /**
     * Merge video files into a single video using FFmpeg
     */
    private suspend fun mergeVideoFiles(videoFiles: List<String>, outputFile: File): Boolean {
        return try {
            // Check if FFmpeg is available
            if (!isFfmpegAvailable()) {
                logger.warn("FFmpeg is not installed or not available in PATH")
                return false
            }
            
            logger.debug("Starting video merge process with FFmpeg")
            
            // Create a temporary file listing all input videos (single quotes escaped for the concat demuxer)
            val tempListFile = File.createTempFile("video_concat_", ".txt")
            // One "file '...'" line is written per input, in list order. An embedded quote is
            // closed, escaped and reopened: /tmp/it's.mp4 becomes file '/tmp/it'\''s.mp4'.
            tempListFile.writeText(videoFiles.joinToString("\n") { "file '${it.replace("'", "'\\''")}'" })
            
            // Build FFmpeg command
            val ffmpegCommand = listOf(
                "ffmpeg",
                "-f", "concat",
                "-safe", "0",
                "-i", tempListFile.absolutePath,
                "-c", "copy",
                outputFile.absolutePath,
                "-y" // Overwrite output file
            )
            
            logger.debug("Executing video merge command: ${ffmpegCommand.joinToString(" ")}")
            
            val process = ProcessBuilder(ffmpegCommand).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            val exitCode = process.waitFor()
            
            // Clean up temporary file
            tempListFile.delete()
            
            if (exitCode == 0) {
                logger.debug("Video merge completed successfully")
                true
            } else {
                logger.warn("Video merge failed with exit code: $exitCode")
                false
            }
        } catch (e: Exception) {
            logger.warn("Failed to merge videos: ${e.message}")
            false
        }
    }
    
    /**
     * Merge audio files into a single audio file using FFmpeg
     */
    private suspend fun mergeAudioFiles(audioFiles: List<String>, outputFile: File): Boolean {
        return try {
            // Check if FFmpeg is available
            if (!isFfmpegAvailable()) {
                logger.warn("FFmpeg is not installed or not available in PATH")
                return false
            }
            
            logger.debug("Starting audio merge process with FFmpeg")
            
            // Create a temporary file listing all input audio files (single quotes escaped for the concat demuxer)
            val tempListFile = File.createTempFile("audio_concat_", ".txt")
            tempListFile.writeText(audioFiles.joinToString("\n") { "file '${it.replace("'", "'\\''")}'" })
            
            // Build FFmpeg command
            val ffmpegCommand = listOf(
                "ffmpeg",
                "-f", "concat",
                "-safe", "0",
                "-i", tempListFile.absolutePath,
                "-c:a", "libmp3lame",
                "-b:a", "192k",
                outputFile.absolutePath,
                "-y" // Overwrite output file
            )
            
            logger.debug("Executing audio merge command: ${ffmpegCommand.joinToString(" ")}")
            
            val process = ProcessBuilder(ffmpegCommand).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            val exitCode = process.waitFor()
            
            // Clean up temporary file
            tempListFile.delete()
            
            if (exitCode == 0) {
                logger.debug("Audio merge completed successfully")
                true
            } else {
                logger.warn("Audio merge failed with exit code: $exitCode")
                false
            }
        } catch (e: Exception) {
            logger.warn("Failed to merge audio files: ${e.message}")
            false
        }
    }
    
    /**
     * Check if FFmpeg is available in the system PATH
     */
    private fun isFfmpegAvailable(): Boolean {
        return try {
            // If ffmpeg is not on the PATH, start throws, and that is caught as false. Otherwise
            // the exit code of "-version" decides.
            val process = ProcessBuilder("ffmpeg", "-version").start()
            try {
                process.waitFor()
                process.exitValue() == 0
            } finally {
                process.outputStream.close()
                process.inputStream.close()
                process.errorStream.close()
                process.destroy()
            }
        } catch (e: Exception) {
            logger.debug("FFmpeg not found: ${e.message}")
            false
        }
    }
    
    /**
     * Add a file to the clipboard as file item
     */
    private suspend fun addFileToClipboard(file: File) {
        try {
            logger.debug("Adding file to clipboard: ${file.absolutePath}")
            
            val filePaths = listOf(file.absolutePath)
            // The merged file goes to the clipboard as a single path, with fixed label strings and
            // the logo bytes. A false result or an exception is only logged, and the merge itself
            // still stands.
            val success = service.setFilesClipboard(
                filePaths,
                "Sample Suite - File Merger",
                ResourceLoader.logoBytes,
                "Merged File"
            )
            
            if (success) {
                logger.debug("Successfully added file to clipboard")
            } else {
                logger.warn("Failed to add file to clipboard")
            }
        } catch (e: Exception) {
            logger.warn("Failed to add file to clipboard: ${e.message}")
        }
    }
    
    /**
     * Encode text as UTF-16LE followed by a two-byte null terminator
     */
    internal fun encodeUtf16Le(text: String): ByteArray {
        return text.toByteArray(Charsets.UTF_16LE) + byteArrayOf(0, 0)
    }
    
    /**
     * Route tool selection to appropriate handler
     */
    private fun routeTool(tool: ToolType, item: ClipboardItem) {
        // Only the six file tools are handled. Any other ToolType is ignored. Each handler
        // launches its own coroutine, so this returns at once.
        when (tool) {
            ToolType.MERGE_FILES -> mergeFiles(item)
            ToolType.MERGE_ARCHIVES -> mergeArchives(item)
            ToolType.PRINT_ALL_PDFS -> printPdfs(item)
            ToolType.MERGE_PDFS -> mergePdfs(item)
            ToolType.MERGE_VIDEOS -> mergeVideos(item)
            ToolType.MERGE_AUDIO -> mergeAudio(item)
            else -> {}
        }
    }
}
