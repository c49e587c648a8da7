/*
 * Builds the scratch pad screen: a tabbed Compose layout with a notes list and editor on one tab
 * and a safes list on the other. The UI follows ScratchPadViewModel's screenState flow, and
 * dialogs appear or hide according to its flags; user actions call back into the view model, which
 * emits new state. Local remembered state holds the list selection, the active tab and the safe
 * dialog flags, which the view model does not track. A key handler on the root Box adds shortcuts,
 * and several effects tie visibility, focus and collaboration reconnects to state changes.
 * Creating and unlocking safes calls ClipboardSafeService in a coroutine and reports failures in a
 * snackbar.
 */
package biz.torsano.clipboard.ui.dialog

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import biz.torsano.clipboard.domain.model.Safe
import biz.torsano.clipboard.domain.services.ClipboardSafeService
import biz.torsano.clipboard.domain.services.StartupSettingsService
import biz.torsano.clipboard.icons.CunningLogger
import biz.torsano.clipboard.ui.components.CollaborationConfirmationDialog
import biz.torsano.clipboard.ui.components.DeleteConfirmationDialog
import biz.torsano.clipboard.ui.components.ErrorDialog
import biz.torsano.clipboard.ui.components.ImportDialog
import biz.torsano.clipboard.ui.components.NotesList
import biz.torsano.clipboard.ui.components.NoteEditor
import biz.torsano.clipboard.ui.components.ShareDialog
import biz.torsano.clipboard.ui.components.ThankYouReminder
import biz.torsano.clipboard.ui.components.SafeCreationDialog
import biz.torsano.clipboard.ui.components.SafesTab
import biz.torsano.clipboard.ui.components.ScratchPadTabBar
import biz.torsano.clipboard.ui.theme.CunningClipboardTheme
import biz.torsano.clipboard.ui.viewmodel.ScratchPadViewModel
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

private val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/**
 * The view model and services come from Koin unless given. The caller sets requestFocus to ask for
 * focus, and onFocusRequested reports that the attempt finished. isVisible is passed to the view
 * model, the notes list and the reminder banner.
 */
@Composable
fun ScratchPadScreen(
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    requestFocus: Boolean = false,
    onFocusRequested: () -> Unit = {},
    viewModel: ScratchPadViewModel = koinInject(),
    focusRequester: FocusRequester? = null,
    isVisible: Boolean = true
) {
    val log = CunningLogger.getLogger("ScratchPadScreen")
    val settingsService: StartupSettingsService = koinInject()
    val safeService: ClipboardSafeService = koinInject()
    // Each emission of screenState recomposes the screen; fileEntries is an empty list until the
    // files flow first emits.
    val state by viewModel.screenState.collectAsState()
    val fileEntries by viewModel.files.collectAsState(initial = emptyList())
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // A caller-supplied requester is used when present, so the caller can focus the list from
    // outside. The same requester goes to NotesList and to both focus effects below.
    val mainFocusRequester = focusRequester ?: remember { FocusRequester() }
    val searchFocusRequester = remember { FocusRequester() }
    val editorFocusRequester = remember { FocusRequester() }

    // selectedIndex tracks the position of state.selectedItem in scratchPadItems, and
    // selectedIndices always holds at most that one index.
    var selectedIndex by remember { mutableStateOf(0) }
    var selectedIndices by remember { mutableStateOf(emptySet<Int>()) }
    // Both flags start false and are only read by the key handler, where they decide whether arrow
    // keys and Tab are consumed.
    var isPopupOpen by remember { mutableStateOf(false) }
    var isSearchVisible by remember { mutableStateOf(false) }
    var isShiftHeld by remember { mutableStateOf(false) }

    // Keep the list selection in sync with the selected note
    LaunchedEffect(state.scratchPadItems) {
        // On an empty list only selectedIndices is cleared; selectedIndex keeps its old value
        // until items return.
        if (state.scratchPadItems.isNotEmpty()) {
            if (state.selectedItem == null) {
                viewModel.selectItem(state.scratchPadItems.first())
            }
            // Reads the selectedItem captured when this effect started, so right after
            // selectItem(first) above it may still be null, in which case indexOfFirst returns -1.
            val selectedId = state.selectedItem?.id
            val index = state.scratchPadItems.indexOfFirst { it.id == selectedId }
            if (index >= 0) {
                selectedIndex = index
                selectedIndices = setOf(index)
            } else if (selectedIndex >= state.scratchPadItems.size) {
                selectedIndex = 0
                selectedIndices = setOf(0)
                viewModel.selectItem(state.scratchPadItems.first())
            }
            // Scroll only when the selected item is outside the visible range
            val isSelectionVisible = listState.firstVisibleItemIndex <= selectedIndex &&
                listState.firstVisibleItemIndex + listState.layoutInfo.visibleItemsInfo.size > selectedIndex
            if (!isSelectionVisible) {
                listState.animateScrollToItem(selectedIndex)
            }
        } else {
            selectedIndices = emptySet()
        }
    }

    // Waits 150 ms before requesting focus. onFocusRequested runs on both the success and the
    // exception path, so the caller always hears that the request was handled.
    LaunchedEffect(requestFocus) {
        if (requestFocus) {
            delay(150)
            try {
                mainFocusRequester.requestFocus()
                onFocusRequested()
            } catch (e: Exception) {
                CunningLogger.getLogger("ScratchPadScreen").warn("Focus application failed: ${e.message}")
                onFocusRequested()
            }
        }
    }

    // The effect runs on first composition as well, so onScreenVisible is called as soon as the
    // screen is composed visible, and again on each later change.
    LaunchedEffect(isVisible) {
        log.debug("ScratchPadScreen LaunchedEffect - isVisible: $isVisible")
        if (isVisible) {
            log.debug("ScratchPadScreen calling onScreenVisible()")
            viewModel.onScreenVisible()
        } else {
            log.debug("ScratchPadScreen calling onScreenInvisible()")
            viewModel.onScreenInvisible()
        }
    }

    // Keyed on both id and sharing state, so the connection is made again when switching to
    // another shared note or when the current note becomes shared.
    LaunchedEffect(state.selectedItem?.id, state.selectedItem?.isCollaborationEnabled) {
        if (state.selectedItem?.isCollaborationEnabled == true) {
            // The short pause lets the editor settle on the newly selected note before
            // reconnecting.
            delay(500)
            viewModel.reconnectCollaboration()
        }
    }

    // This runs once each time the screen enters composition, independently of the requestFocus
    // effect, and only logs if the request throws.
    LaunchedEffect(Unit) {
        delay(150)
        try {
            mainFocusRequester.requestFocus()
        } catch (e: Exception) {
            CunningLogger.getLogger("ScratchPadScreen").warn("Initial focus failed: ${e.message}")
        }
    }

    // Called on every composition with the pending item. Confirming deletes that item, and
    // dismissing clears it in the view model.
    DeleteConfirmationDialog(
        state.itemToDelete,
        { state.itemToDelete?.let { viewModel.deleteItem(it) } },
        { viewModel.clearItemToDelete() }
    )

    val snackbarHostState = remember { SnackbarHostState() }
    // The snackbar is shown only when the flag is set and the message is not empty. Because the
    // keys are the flag and the text, the same message is not shown again while the flag stays
    // true. A change in either key cancels a snackbar that is still suspended.
    LaunchedEffect(state.showSnackbar, state.snackbarMessage) {
        if (state.showSnackbar && state.snackbarMessage.isNotEmpty()) {
            snackbarHostState.showSnackbar(state.snackbarMessage)
        }
    }

    // selectedTab 0 is Notes and 1 is Safes, in the order of tabTitles.
    var selectedTab by remember { mutableStateOf(0) }
    var showCreateSafeDialog by remember { mutableStateOf(false) }
    // safeToUnlock keeps the last clicked safe even after a successful unlock. Only dismissing the
    // unlock dialog sets it back to null.
    var safeToUnlock by remember { mutableStateOf<Safe?>(null) }
    var showUnlockDialog by remember { mutableStateOf(false) }

    val tabTitles = listOf("Notes", "Safes")

    CunningClipboardTheme {
        Box(
            modifier = modifier
                .fillMaxSize()
                .focusable()
                .onKeyEvent { event ->
                    isShiftHeld = event.isShiftPressed
                    // Shift state is recorded from every event, key-up included, before the
                    // filter. Returning false lets the event travel on to other handlers.
                    if (event.type != KeyEventType.KeyDown) {
                        return@onKeyEvent false
                    }
                    // Ctrl and Meta are treated alike, so Ctrl+N and Cmd+N both create a note.
                    val isCommandPressed = event.isCtrlPressed || event.isMetaPressed
                    val isShift = event.isShiftPressed
                    when (event.key) {
                        Key.Escape -> {
                            onClose()
                            true
                        }
                        // Arrow keys are swallowed unless a popup or the search field needs them
                        Key.DirectionUp -> !isPopupOpen && !isSearchVisible
                        Key.DirectionDown -> !isPopupOpen && !isSearchVisible
                        // Tab moves focus to the editor. If requestFocus throws, it returns false
                        // so default Tab traversal handles the key.
                        Key.Tab -> {
                            if (!isSearchVisible) {
                                try {
                                    editorFocusRequester.requestFocus()
                                    true
                                } catch (e: Exception) {
                                    false
                                }
                            } else {
                                false
                            }
                        }
                        Key.N -> {
                            if (isCommandPressed) {
                                viewModel.createNewItem()
                                true
                            } else {
                                false
                            }
                        }
                        Key.E -> {
                            // Ctrl/Cmd+Shift+E toggles collaboration only when a note is selected,
                            // yet the key is consumed either way.
                            if (isCommandPressed && isShift) {
                                if (state.selectedItem != null) {
                                    viewModel.toggleCollaboration()
                                }
                                true
                            } else {
                                false
                            }
                        }
                        else -> false
                    }
                }
        ) {
            Scaffold(
                topBar = {
                    ScratchPadTabBar(
                        selectedTab,
                        { selectedTab = it },
                        { viewModel.createNewItem() },
                        { viewModel.openImportDialog() },
                        { showCreateSafeDialog = true },
                        { viewModel.showSettings() }
                    )
                }
            ) { paddingValues ->
                Column(
                    modifier = Modifier
                        .padding(paddingValues)
                        .fillMaxSize()
                ) {
                    // Settings are read on every recomposition of this column. The reminder banner
                    // shows only when the active plan's feature list contains "annoy".
                    if (settingsService.getSettings().activePlan.features.contains("annoy")) {
                        ThankYouReminder(isVisible, Modifier.fillMaxWidth())
                    }
                    when (selectedTab) {
                        0 -> Row(
                            modifier = Modifier.fillMaxSize()
                        ) {
                            // A row click updates the local index and the view model's selection
                            // together, so the sync effect finds a matching index afterwards.
                            NotesList(
                                state.scratchPadItems,
                                state.selectedItem,
                                state.searchText,
                                state.isLoading,
                                isVisible,
                                viewModel::setSearchText,
                                { file, index ->
                                    selectedIndex = index
                                    selectedIndices = setOf(index)
                                    viewModel.selectItem(file)
                                },
                                { viewModel.createNewItem() },
                                mainFocusRequester,
                                searchFocusRequester,
                                listState,
                                settingsService,
                                { file -> viewModel.setItemToDelete(file) }
                            )
                            // Local edits and cursor moves are dropped while no note is selected.
                            // weight(1f) makes the editor take the width the list leaves.
                            NoteEditor(
                                state.selectedItem,
                                state.connectionState,
                                fileEntries,
                                viewModel.messages,
                                viewModel.updatesFromRemote,
                                { viewModel.toggleCollaboration() },
                                { viewModel.toggleReadOnly() },
                                { viewModel.shareLink() },
                                { viewModel.showFileDialog() },
                                { text, cursorPosition ->
                                    if (state.selectedItem != null) {
                                        viewModel.applyLocalEdit(text, cursorPosition)
                                    }
                                },
                                { cursorPosition ->
                                    if (state.selectedItem != null) {
                                        viewModel.updateCursor(cursorPosition)
                                    }
                                },
                                editorFocusRequester,
                                Modifier.weight(1f)
                            )
                        }
                        1 -> {
                            // These flows are collected only while the Safes tab is composed; the
                            // safes map is passed as a list of its values.
                            val safes by safeService.safes.collectAsState()
                            val safeStatuses by safeService.safeStatuses.collectAsState()
                            SafesTab(
                                safes.values.toList(),
                                safeStatuses,
                                safeService,
                                safeToUnlock,
                                { safe ->
                                    safeToUnlock = safe
                                    // Safes without a known status are treated as locked
                                    if (safeStatuses.containsKey(safe.id)) {
                                        // A safe with a known, unexpired status does not open the
                                        // dialog, although safeToUnlock is still set. An expired
                                        // or unknown status opens it.
                                        if (safeStatuses[safe.id]!!.isExpired) {
                                            showUnlockDialog = true
                                        }
                                    } else {
                                        showUnlockDialog = true
                                    }
                                },
                                { showCreateSafeDialog = true },
                                Modifier.fillMaxSize()
                            )
                        }
                        else -> Unit
                    }
                }
            }

            // Placed in the Box after the Scaffold, so it draws over the content at the bottom
            // center.
            SnackbarHost(
                snackbarHostState,
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(16.dp)
            )

            if (state.showShareDialog) {
                ShareDialog(
                    state.shareableLink,
                    state.selectedItem,
                    { viewModel.copyShareableLink() },
                    { viewModel.dismissShareDialog() }
                )
            }

            if (state.showImportDialog) {
                ImportDialog(
                    state.importLinkText,
                    { link -> viewModel.setImportUrl(link) },
                    { viewModel.importRoom() },
                    { viewModel.dismissImportDialog() }
                )
            }

            if (state.showCollaborationConfirmDialog) {
                // The warning tells that the remote room is deleted, which happens unless the
                // note was imported.
                CollaborationConfirmationDialog(
                    { viewModel.removeCurrentItem(state.collaborationConfirmWithDelete) },
                    { viewModel.dismissCollaborationConfirm() },
                    state.selectedItem?.let { !it.isImported } ?: false
                )
            }

            if (state.showErrorDialog) {
                ErrorDialog(
                    state.collaborationError,
                    state.collaborationErrorCode,
                    { viewModel.clearCollaborationErrors() }
                )
            }
        }

        // Called inside the theme but outside the Box, after all the dialogs above.
        renderDialogs(viewModel)

        if (showCreateSafeDialog) {
            // The dialog closes only when createSafe succeeds. On failure it stays open and the
            // snackbar shows the error message, or "unknown error" when there is none.
            SafeCreationDialog(
                { name, description, password, iconColor, timeoutMinutes ->
                    scope.launch {
                        safeService.createSafe(name, description, password, iconColor, timeoutMinutes)
                            .onSuccess { showCreateSafeDialog = false }
                            .onFailure { snackbarHostState.showSnackbar("Could not create safe: ${it.message ?: "unknown error"}") }
                    }
                },
                { showCreateSafeDialog = false }
            )
        }

        // safeToUnlock is read again when the coroutine runs. A successful unlock hides the
        // dialog, and a failure keeps it open with a snackbar that falls back to "wrong password".
        if (showUnlockDialog && safeToUnlock != null) {
            SafeUnlockDialog(
                safeToUnlock!!,
                { password ->
                    scope.launch {
                        safeService.unlockSafe(safeToUnlock!!.id, password)
                            .onSuccess { showUnlockDialog = false }
                            .onFailure { snackbarHostState.showSnackbar("Could not unlock safe: ${it.message ?: "wrong password"}") }
                    }
                },
                {
                    // Dismissing is the only path that clears both the dialog flag and the chosen
                    // safe.
                    showUnlockDialog = false
                    safeToUnlock = null
                }
            )
        }
    }
}
