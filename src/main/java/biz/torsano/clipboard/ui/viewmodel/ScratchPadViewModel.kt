/*
 * Keeps the screen state for a list of collaborative rooms and the files shared in the selected
 * room. It turns UI calls into calls on the CollaborationManager held in items, on
 * FileTransferService and on the clipboard. Most state is one immutable ScratchPadViewState in a
 * MutableStateFlow, replaced through copy on each change, while the file dialog, the selected file
 * and upload progress live in separate Compose MutableState values. Construction loads the first
 * page and starts collectors for items, connection state, peer count and status messages, all on a
 * Main-dispatcher scope. Screen visibility, set by onScreenVisible and onScreenInvisible, gates
 * every reconnect and triggers the disconnect.
 */
package biz.torsano.clipboard.ui.viewmodel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import biz.torsano.clipboard.domain.model.ConnectionState
import biz.torsano.clipboard.domain.model.FileEntry
import biz.torsano.clipboard.domain.model.RemoteCursor
import biz.torsano.clipboard.domain.model.Room
import biz.torsano.clipboard.domain.services.ClipboardService
import biz.torsano.clipboard.domain.services.CollaborationManager
import biz.torsano.clipboard.domain.services.FileTransferService
import biz.torsano.clipboard.icons.CunningLogger
import biz.torsano.clipboard.platform.ClipboardManager
import biz.torsano.clipboard.ui.window.WindowStack
import biz.torsano.clipboard.viewmodel.StatusCollector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Takes its collaborators through the constructor, and creating an instance has side effects: it
 * reads the first page from items at once and launches long-running collectors.
 */
class ScratchPadViewModel(
    internal val items: CollaborationManager,
    internal val collaborationService: WindowStack,
    private val fileService: FileTransferService,
    private val platformClipboardManager: ClipboardManager,
    private val clipboardService: ClipboardService,
) {
    private val logger = CunningLogger.factory.getLogger(this)
    /**
     * Every coroutine here runs on Dispatchers.Main, so state flow updates and Compose state
     * writes happen on the UI thread; reading file bytes is moved to Dispatchers.IO explicitly.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    val files: StateFlow<List<FileEntry>> = items.files

    /**
     * Upload progress is kept in Compose state. uploadFile sets it true after the bytes are read,
     * and its finally block or cancelUpload sets it false.
     */
    private val _isUploadingFile = mutableStateOf(false)
    val isUploadingFile: MutableState<Boolean> = _isUploadingFile

    /**
     * Holds the id that items passes to onFileEntryAdded during uploadFile. cancelUpload reads it,
     * so a cancel before that callback runs does nothing.
     */
    private val _uploadingFileName = mutableStateOf<String?>(null)
    private val uploadingFileName: MutableState<String?> = _uploadingFileName

    private val _showFileDialog = mutableStateOf(false)
    val showFileDialog: MutableState<Boolean> = _showFileDialog

    private val _selectedFile = mutableStateOf<FileEntry?>(null)
    val selectedFile: MutableState<FileEntry?> = _selectedFile

    /**
     * Written only by onScreenVisible and onScreenInvisible. Every path to reconnectItem checks
     * it, so a room is reconnected only while the screen is shown.
     */
    private var isScreenVisible = false

    /**
     * The pending hide timer for the snackbar, kept so that a newer message can cancel it.
     */
    private var snackbarJob: Job? = null

    /**
     * Holds the list, selection, dialog flags and connection data. Each change goes through update
     * with copy, so collectors always receive a whole snapshot.
     */
    private val _screenState = MutableStateFlow(ScratchPadViewState())
    val screenState: StateFlow<ScratchPadViewState> = _screenState.asStateFlow()
    /**
     * Returns the same backing flow as screenState, but writable, for code in the same module.
     */
    internal val mutableState: MutableStateFlow<ScratchPadViewState> get() = _screenState

    /**
     * Immutable snapshot of the screen. Each field defaults to an empty or idle value, so a fresh
     * instance means nothing loaded, nothing selected and disconnected.
     */
    data class ScratchPadViewState(
        val scratchPadItems: List<Room> = emptyList(),
        val selectedItem: Room? = null,
        val searchText: String = "",
        val isDeepSearchEnabled: Boolean = false,
        val isLoading: Boolean = false,
        val isSearching: Boolean = false,
        val hasMoreItems: Boolean = false,
        val currentPage: Int = 0,
        val error: String? = null,
        val connectionState: ConnectionState = ConnectionState.DISCONNECTED,
        val connectedClients: Int = 0,
        val itemToDelete: Room? = null,
        val showCollaborationConfirmDialog: Boolean = false,
        val collaborationConfirmWithDelete: Boolean = false,
        val showShareDialog: Boolean = false,
        val showImportDialog: Boolean = false,
        val shareableLink: String = "",
        val importLinkText: String = "",
        val showSnackbar: Boolean = false,
        val snackbarMessage: String = "",
        val isUploadingFile: Boolean = false,
        val showFileDialog: Boolean = false,
        val fileToDelete: FileEntry? = null,
        val collaborationError: String? = null,
        val collaborationErrorCode: Int? = null,
        val showErrorDialog: Boolean = false,
    )

    /**
     * Passes the manager's remoteChangedIds flow through unchanged under another name.
     */
    val messages: SharedFlow<String> = items.remoteChangedIds

    /**
     * Passes the manager's roomStates flow through unchanged, keyed by string.
     */
    val updatesFromRemote: SharedFlow<Map<String, RemoteCursor>> = items.roomStates


    /**
     * loadAllData runs synchronously first, so the first page and selection are in state before
     * the collectors begin on a later Main dispatch.
     */
    init {
        loadAllData()
        observeItemChanges()
        observeConnectionStatus()
        observeConnectionErrors()
    }

    companion object {
        /**
         * Page size for both the initial listing and searches, where a full page of 20 results
         * sets hasMoreItems.
         */
        const val PAGE_SIZE = 20
    }

    // Runs the operation with the loading flag set; on failure shows a snackbar, records the error and returns null.
    private suspend fun <T> safeOperation(
        operationName: String,
        loadingState: (Boolean) -> ScratchPadViewState,
        operation: suspend () -> T?
    ): T? {
        // loadingState builds a whole state from the current value, so the update lambda ignores
        // its argument and sets the flag on whatever state is current at that moment.
        _screenState.update { loadingState(true) }
        return try {
            operation()
        } catch (e: Exception) {
            // The snackbar text is built from the operation name, so deleting item gives Error
            // deleting item, while error keeps the exception message when there is one.
            showSnackbar("Error $operationName")
            _screenState.update {
                it.copy(error = e.message ?: "Error $operationName")
            }
            // Null is the failure signal, so callers cannot tell a failed operation from one that
            // itself returned null.
            null
        } finally {
            // Runs on success and on failure alike, so the loading flag does not stay set after
            // the operation.
            _screenState.update { loadingState(false) }
        }
    }


    /**
     * Reads page 0 synchronously on the caller's thread, replaces the list and selects its first
     * room. The manager is told of that selection in a separate coroutine.
     */
    private fun loadAllData() {
        val loadedItems = items.listItems(
            page = 0,
            pageSize = PAGE_SIZE
        )
        // A full page hints that more rooms exist: 20 loaded items gives true, 19 gives false.
        val hasMore = loadedItems.size >= PAGE_SIZE

        _screenState.update {
            it.copy(
                scratchPadItems = loadedItems,
                selectedItem = loadedItems.firstOrNull(),
                hasMoreItems = hasMore,
            )
        }

        loadedItems.firstOrNull()?.let { firstItem ->
            coroutineScope.launch {
                items.selectItem(firstItem)
            }
        }
    }

    private fun observeItemChanges() {
        coroutineScope.launch {
            // Each emission from observeItems replaces the whole list, while the selection is kept
            // by id.
            items.observeItems().collectLatest { filteredItems ->
                // Only refresh the list while no search text is entered (SelectPlanLambda)
                if (_screenState.value.searchText.isNotEmpty()) return@collectLatest
                _screenState.update { state ->
                    val newSelectedItem = if (state.selectedItem != null) {
                        filteredItems.find { it.id == state.selectedItem.id }
                            ?: state.selectedItem
                    } else {
                        filteredItems.firstOrNull()
                    }

                    // The manager is told of the resolved selection on each emission, in a
                    // coroutine of its own.
                    newSelectedItem?.let { coroutineScope.launch {items.selectItem(it) } }

                    state.copy(
                        scratchPadItems = filteredItems,
                        selectedItem = newSelectedItem
                    )
                }
            }
        }
    }

    private fun observeConnectionStatus() {
        coroutineScope.launch {
            // Mirrors connectionState into the screen state as it arrives. removeCurrentItem also
            // writes DISCONNECTED directly, and the next emission here overwrites that value.
            items.connectionState.collect { connectionState ->
                _screenState.update {
                    it.copy(connectionState = connectionState)
                }
            }
        }

        coroutineScope.launch {
            items.peerCount.collectLatest { peerCount ->
                _screenState.update {
                    it.copy(connectedClients = peerCount)
                }
            }
        }
    }

    private fun observeConnectionErrors() {
        // Status codes: 200 a message, 403 plan limits (opens the plans window), 404 room gone
        coroutineScope.launch {
            // Hands statusMessage to a StatusCollector built with this view model.
            items.statusMessage.collect(StatusCollector<Unit>(this@ScratchPadViewModel))
        }
        coroutineScope.launch {
            // Null statuses, and statuses that are neither errors nor 403, are ignored. Errors
            // other than 403 fill the error dialog fields, which stay set until
            // clearCollaborationErrors resets them.
            items.statusMessages.collect { connectionStatus ->
                if (connectionStatus != null) {
                    if (connectionStatus.errorCode == 403) {
                        // A plan limit opens the plans window instead of the error dialog.
                        biz.torsano.clipboard.viewmodel.StatusCollector<Unit>(this@ScratchPadViewModel)
                            .emit(connectionStatus.message to connectionStatus.errorCode)
                    } else if (connectionStatus.isError) {
                        _screenState.update {
                            it.copy(
                                collaborationError = connectionStatus.message,
                                collaborationErrorCode = connectionStatus.errorCode,
                                showErrorDialog = true
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Empty text reloads the first page and resets the selection to its first room. Any other text
     * is searched in a coroutine.
     */
    fun setSearchText(text: String) {
        _screenState.update {
            it.copy(searchText = text)
        }
        if (text.isEmpty()) {
            loadAllData()
        } else {
            // The coroutine runs after this call returns, and the check drops the search if the
            // text changed in the meantime, so fast typing only searches the latest text.
            coroutineScope.launch { if (_screenState.value.searchText == text) searchItems(text) }
        }
    }

    /**
     * Replaces the list with page 0 of the query results but leaves selectedItem unchanged, so the
     * selected room may be absent from the shown results.
     */
    private fun searchItems(searchQuery: String) {
        val searchResults = items.queryItems(
            query = searchQuery,
            page = 0,
            pageSize = PAGE_SIZE
        )
        val hasMore = searchResults.size >= PAGE_SIZE

        _screenState.update {
            it.copy(
                scratchPadItems = searchResults,
                hasMoreItems = hasMore
            )
        }
    }

    /**
     * Only marks the room for a delete prompt. deleteItem does the removal and clears the mark on
     * success.
     */
    fun setItemToDelete(item: Room) {
        _screenState.update {
            it.copy(itemToDelete = item)
        }
    }

    /**
     * Null clears the selection and is passed on to the manager as well. A reconnect follows only
     * for a collaboration-enabled room while the screen is shown.
     */
    fun selectItem(item: Room?) {
        _screenState.update { currentState ->
            currentState.copy(selectedItem = item)
        }
        coroutineScope.launch {items.selectItem(item) }
        if (isScreenVisible && item?.isCollaborationEnabled == true) {
            reconnectCollaboration()
        }
    }


    fun clearItemToDelete() {
        _screenState.update { currentState ->
            currentState.copy(itemToDelete = null)
        }
    }

    /**
     * The result of removeRoom picks the branch. True removes the room locally, false shows the
     * imported-item message, and null means safeOperation has already reported an exception.
     */
    fun deleteItem(item: Room) {
        coroutineScope.launch {
            val wasDeleted = safeOperation(
                operationName = "deleting item",
                loadingState = { _screenState.value.copy(isLoading = it) }
            ) {
                items.removeRoom(item.id)
            }

            if (wasDeleted == true) {
                _screenState.update { currentState ->
                    val updatedItems = currentState.scratchPadItems.filter { it.id != item.id }
                    // If the deleted room was selected, the first remaining room takes its place,
                    // or null when the list is now empty; otherwise the selection is kept.
                    val newSelectedItem = if (currentState.selectedItem?.id == item.id) {
                        updatedItems.firstOrNull()
                    } else {
                        currentState.selectedItem
                    }

                    newSelectedItem?.let { items.selectItem(it) }

                    currentState.copy(
                        scratchPadItems = updatedItems,
                        selectedItem = newSelectedItem,
                        itemToDelete = null
                    )
                }
            } else if (wasDeleted == false) {
                showSnackbar("Cannot delete imported items")
            }
        }
    }

    /**
     * The new room goes first in the list and becomes the selection. A failure only sets error,
     * without a snackbar.
     */
    fun createNewItem(title: String = "New Note", content: String = "") {
        coroutineScope.launch {
            try {
                val newItem = items.createItem(title, content)
                _screenState.update {
                    it.copy(
                        scratchPadItems = listOf(newItem) + it.scratchPadItems,
                        selectedItem = newItem
                    )
                }
                items.selectItem(newItem)
            } catch (e: Exception) {
                _screenState.update {
                    it.copy(error = e.message ?: "Error creating new item")
                }
            }
        }
    }

    /**
     * Passes the caret position through to items without checking for a selected room.
     */
    fun updateCursor(position: Int) {
        items.updateCursor(position)
    }

    /**
     * Edits made with no selected room are dropped; otherwise the text and caret go to the
     * manager, tagged with the selected room's id.
     */
    fun applyLocalEdit(text: String, cursorPos: Int) {
        val selectedItem = _screenState.value.selectedItem ?: return
        items.applyLocalUpdate(text, cursorPos, selectedItem.id)
    }

    /**
     * Turning collaboration off goes through the confirm dialog with delete unchecked, while
     * turning it on happens at once.
     */
    fun toggleCollaboration() {
        val currentItem = _screenState.value.selectedItem ?: return

        if (currentItem.isCollaborationEnabled) {
            showCollaborationConfirm(false)
        } else {
            enableCollaboration(currentItem)
        }
    }

    /**
     * toggleCollaboration answers with a Boolean at once. On success, the room is read back by id
     * so the list and selection carry the changed flags, and a reconnect follows if the screen is
     * shown. A null read-back changes nothing.
     */
    private fun enableCollaboration(item: Room) {
        val success = items.toggleCollaboration(item)
        if (!success) {
            showSnackbar("Failed to enable collaboration. Please check your internet connection.")
            return
        }
        coroutineScope.launch {
            try {
                val updatedItem = items.findItemById(item.id)
                if (updatedItem != null) {
                    _screenState.update {
                        it.copy(
                            scratchPadItems = it.scratchPadItems.map { existingItem ->
                                if (existingItem.id == updatedItem.id) updatedItem else existingItem
                            },
                            selectedItem = updatedItem
                        )
                    }
                    if (isScreenVisible) reconnectCollaboration()
                }
            } catch (e: Exception) {
                logger.warn("Error refreshing item: ${e.message}")
                showSnackbar("Error updating item: ${e.message}")
            }
        }
    }

    /**
     * Opens the confirm dialog for the selected room and does nothing when no room is selected.
     */
    fun showCollaborationConfirm(withDelete: Boolean) {
        val item = _screenState.value.selectedItem ?: return

        // Imported rooms can never be deleted
        val finalWithDelete = if (item.isImported) {
            false
        } else {
            withDelete
        }

        _screenState.update {
            it.copy(
                showCollaborationConfirmDialog = true,
                collaborationConfirmWithDelete = finalWithDelete
            )
        }
    }

    fun dismissCollaborationConfirm() {
        _screenState.update {
            it.copy(showCollaborationConfirmDialog = false)
        }
    }

    /**
     * Stops collaboration on the selected room, closes the confirm dialog, then reads the room
     * back and marks the screen disconnected. With isImport true, an imported room is refused
     * before anything stops; with isImport false, that check is skipped.
     */
    fun removeCurrentItem(isImport: Boolean = false) {
        val item = _screenState.value.selectedItem ?: return

        if (isImport && item.isImported) {
            showSnackbar("Cannot delete an imported room")
            return
        }

        items.stopCollaboration(item.id)
        _screenState.update {
            it.copy(showCollaborationConfirmDialog = false)
        }

        coroutineScope.launch {
            try {
                val updatedItem = items.findItemById(item.id)
                if (updatedItem != null) {
                    _screenState.update {
                        it.copy(
                            scratchPadItems = it.scratchPadItems.map { existingItem ->
                                if (existingItem.id == updatedItem.id) updatedItem else existingItem
                            },
                            selectedItem = updatedItem,
                            connectionState = ConnectionState.DISCONNECTED
                        )
                    }
                }
            } catch (e: Exception) {
                logger.warn("Error refreshing item: ${e.message}")
            }
        }
    }

    /**
     * items.toggleReadOnly takes no room. The room captured here is only used to read back the
     * result, and the snackbar reports the isReadOnly value of that read-back.
     */
    fun toggleReadOnly() {
        val currentItem = _screenState.value.selectedItem ?: return

        coroutineScope.launch {
            try {
                val success = items.toggleReadOnly()
                if (success) {
                    val updatedItem = items.findItemById(currentItem.id)
                    if (updatedItem != null) {
                        _screenState.update {
                            it.copy(
                                scratchPadItems = it.scratchPadItems.map { existingItem ->
                                    if (existingItem.id == updatedItem.id) updatedItem else existingItem
                                },
                                selectedItem = updatedItem
                            )
                        }

                        val message = if (updatedItem.isReadOnly) {
                            "Room is now read-only"
                        } else {
                            "Room is now editable"
                        }
                        showSnackbar(message)
                    }
                } else {
                    showSnackbar("Failed to toggle read-only mode")
                }
            } catch (e: Exception) {
                logger.warn("Error toggling read-only mode: ${e.message}")
                showSnackbar("Error: ${e.message}")
            }
        }
    }

    /**
     * Sharing needs collaboration on; a null link from the manager shows a failure message and
     * leaves the dialog closed.
     */
    fun shareLink() {
        val item = _screenState.value.selectedItem ?: return

        if (!item.isCollaborationEnabled) {
            showSnackbar("Enable collaboration first to share this room")
            return
        }

        val link = items.getShareableLink()
        if (link != null) {
            _screenState.update {
                it.copy(
                    showShareDialog = true,
                    shareableLink = link
                )
            }
        } else {
            showSnackbar("Failed to generate shareable link")
        }
    }

    /**
     * Each opening clears any link typed earlier.
     */
    fun openImportDialog() {
        _screenState.update {
            it.copy(
                showImportDialog = true,
                importLinkText = ""
            )
        }
    }

    fun setImportUrl(url: String) {
        _screenState.update {
            it.copy(importLinkText = url)
        }
    }

    /**
     * The link is checked in two steps before any coroutine starts. Blank text, including text
     * that is only spaces, is refused, and then parseQueryParams must return a non-null value.
     */
    fun importRoom() {
        val currentState = _screenState.value
        if (currentState.importLinkText.isBlank()) {
            showSnackbar("Please enter a valid link")
            return
        }

        val importedData = items.parseQueryParams(currentState.importLinkText)
        if (importedData == null) {
            showSnackbar("Invalid link format")
            return
        }

        coroutineScope.launch {
            val importedItem = safeOperation(
                operationName = "importing room",
                loadingState = { _screenState.value.copy(isLoading = it) }
            ) {
                items.importRoom(importedData)
            }

            // A null result means safeOperation has reported an error, so the import dialog stays
            // open for another try.
            importedItem?.let { item ->
                _screenState.update { currentState ->
                    // Replace an already known room, otherwise put the new one first
                    val updatedItems = if (currentState.scratchPadItems.any { it.id == item.id }) {
                        currentState.scratchPadItems.map { existingItem ->
                            if (existingItem.id == item.id) item else existingItem
                        }
                    } else {
                        listOf(item) + currentState.scratchPadItems
                    }

                    currentState.copy(
                        showImportDialog = false,
                        scratchPadItems = updatedItems,
                        selectedItem = item
                    )
                }

                // selectItem sets the selection again and informs the manager of it.
                selectItem(item)

                if (isScreenVisible && item.isCollaborationEnabled) {
                    reconnectCollaboration()
                }

                showSnackbar("Room imported successfully")
            }
        }
    }

    fun dismissShareDialog() {
        _screenState.update {
            it.copy(showShareDialog = false)
        }
    }

    fun dismissImportDialog() {
        _screenState.update {
            it.copy(showImportDialog = false)
        }
    }

    /**
     * Does nothing when no link has been generated. setTextClipboard returns a Boolean that picks
     * the message.
     */
    fun copyShareableLink() {
        val link = _screenState.value.shareableLink
        if (link.isNotEmpty()) {
            coroutineScope.launch {
            if (clipboardService.setTextClipboard(
                    link,
                    "CunninClipboard",
                    windowTitle = "Share Room Link"
            )) {
                showSnackbar("Link copied to clipboard")
                }   else {
                    showSnackbar("Failed to copy link")
                }
            }
        }
    }

    /**
     * Resets the dialog fields here and also asks the manager to clear its own status message.
     */
    fun clearCollaborationErrors() {
        _screenState.update {
            it.copy(
                collaborationError = null,
                collaborationErrorCode = null,
                showErrorDialog = false
            )
        }

        items.clearStatusMessage()
    }

    /**
     * Shows the message at once and replaces any message already shown.
     */
    fun showSnackbar(message: String) {
        _screenState.update {
            it.copy(
                showSnackbar = true,
                snackbarMessage = message
            )
        }

        // Hide the snackbar again after three seconds
        snackbarJob?.cancel()
        // Cancelling the old timer first gives each new message its full 3000 ms; without it, an
        // earlier timer would hide the newer message early.
        snackbarJob = coroutineScope.launch {
            kotlinx.coroutines.delay(3000)
            _screenState.update {
                it.copy(showSnackbar = false)
            }
        }
    }

    /**
     * Delegates to the WindowStack held in collaborationService.
     */
    fun showSettings() {
        collaborationService.showSettingsWindow()
    }

    /**
     * Marks the screen visible and, for a collaboration-enabled selection, reconnects after a 300
     * ms delay. reconnectCollaboration checks visibility again, so leaving within those 300 ms
     * prevents the reconnect.
     */
    fun onScreenVisible() {
        logger.debug("ScratchPadViewModel.onScreenVisible() called")
        isScreenVisible = true
        val selectedItem = _screenState.value.selectedItem
        if (selectedItem != null && selectedItem.isCollaborationEnabled) {
            logger.debug("Reconnecting to collaboration for item: ${selectedItem.id}")

            coroutineScope.launch {
                kotlinx.coroutines.delay(300)
                reconnectCollaboration()
            }
        }
    }

    fun onScreenInvisible() {
        logger.debug("ScratchPadViewModel.onScreenInvisible() called - current connection state: ${_screenState.value.connectionState}")
        isScreenVisible = false

        // The connection state is read after the 300 ms wait, so the disconnect is skipped only if
        // the state is DISCONNECTED at that point.
        coroutineScope.launch {
            kotlinx.coroutines.delay(300)

            val currentState = _screenState.value.connectionState
            if (currentState != ConnectionState.DISCONNECTED) {
                logger.debug("Disconnecting from collaboration server...")
               items.disconnect()
            } else {
                logger.debug("Already disconnected, skipping disconnect call")
            }
        }
    }

    /**
     * Every reconnect goes through this check. With no selection, a hidden screen or collaboration
     * off, it does nothing, so callers may call it without checking first.
     */
    fun reconnectCollaboration() {
        val item = _screenState.value.selectedItem ?: return
        if (isScreenVisible && item.isCollaborationEnabled) {
            items.reconnectItem(item)
        }
    }


    /**
     * The file dialog and selected file are Compose states set directly, outside
     * ScratchPadViewState.
     */
    fun showFileDialog() {
        _showFileDialog.value = true
    }

    fun hideFileDialog() {
        _showFileDialog.value = false
    }

    fun selectFile(file: FileEntry) {
        _selectedFile.value = file
    }

    fun clearSelectedFile() {
        _selectedFile.value = null
    }

    fun uploadFile() {
        val item = _screenState.value.selectedItem ?: return

        if (!item.isCollaborationEnabled) {
            showSnackbar("Enable collaboration first to share files")
            return
        }

        coroutineScope.launch {
            try {
                // A null from pickFile means no file was chosen. The return still runs the finally
                // block, which only resets flags that are already idle.
                val selectedFile = fileService.pickFile() ?: return@launch

                // 1 * 1024 * 1024 is 1,048,576 bytes. The check is strictly greater, so a file of
                // exactly that size passes and one byte more is refused.
                val maxSizeBytes = 1 * 1024 * 1024 // 1 MB

                if (selectedFile.length() > maxSizeBytes) {
                    showSnackbar("File size must be less than 1 MB")
                    return@launch
                }

                // The file is read into memory only after its size is checked.
                val fileBytes = withContext(Dispatchers.IO) { selectedFile.readBytes() }

                // The uploading flag is set only after the bytes have been read, so progress is
                // shown only for the transfer itself.
                _isUploadingFile.value = true
                val fileName = selectedFile.name
                // resolveMimeType lowercases the extension, so photo.JPG and photo.jpg give the
                // same type.
                val mimeType = resolveMimeType(selectedFile.extension)

                // onFileEntryAdded stores the upload id, so cancelUpload can reach this transfer
                // while it runs.
                val result = items.uploadFile(
                    fileName = fileName,
                    fileData = fileBytes,
                    mimeType = mimeType,
                    onFileEntryAdded = { uploadId ->
                        _uploadingFileName.value = uploadId
                    }
                )

                result.fold(
                    onSuccess = {
                        showSnackbar("File uploaded successfully")
                        hideFileDialog()
                    },
                    onFailure = { error ->
                        if (error is kotlinx.coroutines.CancellationException) {
                            showSnackbar("File upload cancelled")
                        } else {
                            showSnackbar("Failed to upload file: ${error.message}")
                        }
                    }
                )
            } catch (e: Exception) {
                showSnackbar("Error uploading file: ${e.message}")
            } finally {
                // Runs after success, failure or an early return, so the upload flags end reset.
                _isUploadingFile.value = false
                _uploadingFileName.value = null
            }
        }
    }

    /**
     * Resets the flags at once; the finally block in uploadFile resets them again when its
     * coroutine ends.
     */
    fun cancelUpload() {
        val uploadId = _uploadingFileName.value ?: return

        items.cancelUpload(uploadId)

        _isUploadingFile.value = false
        _uploadingFileName.value = null
    }

    /**
     * The result pair is destructured into bytes and file name, then saved through fileService. A
     * null path from saveFile is reported as a cancelled download.
     */
    fun downloadFile(fileEntry: FileEntry) {
        val item = _screenState.value.selectedItem ?: return

        if (!item.isCollaborationEnabled) {
            showSnackbar("This item does not have file sharing enabled")
            return
        }

        coroutineScope.launch {
            try {
                _screenState.update { it.copy(isLoading = true) }

                val result = items.downloadFile(item, fileEntry)
                result.fold(
                    onSuccess = { (bytes, fileName) ->
                        val savedPath = fileService.saveFile(fileName, bytes)
                        if (savedPath != null) {
                            showSnackbar("File saved to: ${savedPath.path}")
                        } else {
                            showSnackbar("File download cancelled")
                        }
                    },
                    onFailure = { error ->
                        showSnackbar("Failed to download file: ${error.message}")
                    }
                )
            } catch (e: Exception) {
                showSnackbar("Error downloading file: ${e.message}")
            } finally {
                _screenState.update { it.copy(isLoading = false) }
            }
        }
    }

    /**
     * A true or false success value both clear the selected file and close the dialog. A failure
     * or an exception clears the selected file but leaves the dialog open.
     */
    fun deleteFile(fileEntry: FileEntry) {
        val item = _screenState.value.selectedItem ?: return

        if (!item.isCollaborationEnabled) {
            showSnackbar("This item does not have file sharing enabled")
            return
        }

        coroutineScope.launch {
            try {
                _screenState.update { it.copy(isLoading = true) }

                val result = items.deleteFile(fileEntry.id)
                result.fold(
                    onSuccess = { success ->
                        if (success) {
                            showSnackbar("File deleted successfully")
                        } else {
                            showSnackbar("Failed to delete file")
                        }

                        clearSelectedFile()
                        hideFileDialog()
                    },
                    onFailure = { error ->
                        showSnackbar("Failed to delete file: ${error.message}")

                        clearSelectedFile()
                    }
                )
            } catch (e: Exception) {
                showSnackbar("Error deleting file: ${e.message}")

                clearSelectedFile()
            } finally {
                _screenState.update { it.copy(isLoading = false) }
            }
        }
    }

    /**
     * Maps a lowercased extension to a media type, so PNG gives image/png. An unknown or empty
     * extension falls back to application/octet-stream.
     */
    private fun resolveMimeType(extension: String): String {
        return when (extension.lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "pdf" -> "application/pdf"
            "doc" -> "application/msword"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "txt" -> "text/plain"
            "md" -> "text/markdown"
            "json" -> "application/json"
            "xml" -> "application/xml"
            "zip" -> "application/zip"
            "html", "htm" -> "text/html"
            "css" -> "text/css"
            "js" -> "application/javascript"
            "xls" -> "application/vnd.ms-excel"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            "ppt" -> "application/vnd.ms-powerpoint"
            "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
            else -> "application/octet-stream"
        }
    }
}
