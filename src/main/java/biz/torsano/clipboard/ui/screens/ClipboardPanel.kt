/*
 * The clipboard panel: a search bar, the history as a horizontal row of cards (newest first,
 * paged in on scroll), the shortcut hint bar, the tools menu and an error dialog. Selection is
 * kept as list positions shared by the click handlers (ItemSelectionAction, PointerSelectionHandler)
 * and the keyboard handling below.
 */
package biz.torsano.clipboard.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.ui.components.ClipboardItemView
import biz.torsano.clipboard.ui.components.ErrorDialog
import biz.torsano.clipboard.ui.components.SearchBarSingletons
import biz.torsano.clipboard.ui.components.ShortcutHintBar
import biz.torsano.clipboard.ui.components.ToolType
import biz.torsano.clipboard.ui.components.ToolsMenu
import biz.torsano.clipboard.ui.theme.CunningClipboardTheme
import biz.torsano.clipboard.viewmodel.ClipboardHub
import kotlinx.coroutines.flow.update
import org.koin.java.KoinJavaComponent

/**
 * Ends a selection gesture: the shared selection goes back to the first item and the caller is
 * told (the panel closes and hands focus back).
 */
internal fun finishSelection(
    onSelectionChanged: () -> Unit,
    lastSelectedIndex: MutableState<Int>,
    selectedIds: MutableState<Set<Int>>,
    anchorIndex: MutableState<Int?>,
    multiSelectActive: MutableState<Boolean>,
) {
    // Restores the values the panel's selection state starts with, so the next opening begins on
    // the first card with no anchor or multi-select mode. The callback runs only after all four
    // are reset.
    lastSelectedIndex.value = 0
    selectedIds.value = setOf(0)
    anchorIndex.value = null
    multiSelectActive.value = false
    onSelectionChanged()
}

/**
 * Despite its name, selectedIds holds positions in the current item list, not item ids. Every
 * selection rule below works on indexes. All keys first reach the outer Box's onPreviewKeyEvent,
 * before the focused search field or card sees them.
 */
@Composable
fun ClipboardPanel(
    onClose: () -> Unit,
    visible: Boolean,
    modifier: Modifier = Modifier,
    requestFocus: Boolean = false,
    onFocusRequested: () -> Unit = {},
    focusRequester: FocusRequester = remember { FocusRequester() },
) {
    // The hub is fetched from Koin once and kept across recompositions.
    val hub = remember { KoinJavaComponent.getKoin().get<ClipboardHub>() }
    val state = hub.state.collectAsState()
    // Stored indexes refer to this list. When search or the pinned filter changes the list, the
    // selection is moved back to index 0 so it does not point at other items.
    val items = state.value.clipboardItems
    val listState = rememberLazyListState()

    val selectedIds = remember { mutableStateOf(setOf(0)) }
    val lastSelectedIndex = remember { mutableStateOf(0) }
    val anchorIndex = remember { mutableStateOf<Int?>(null) }
    val multiSelectActive = remember { mutableStateOf(false) }
    val searchText = remember { mutableStateOf("") }
    val toolsVisible = remember { mutableStateOf(false) }

    // Sorting keeps multi-item actions in list order. mapNotNull drops indexes past the end, so
    // the initial {0} with an empty list gives an empty selection.
    val selectedItems: List<ClipboardItem> = selectedIds.value.sorted().mapNotNull { items.getOrNull(it) }
    // This is null when the list is empty or the last index no longer exists.
    val currentItem: ClipboardItem? = items.getOrNull(lastSelectedIndex.value)

    // Each time the panel becomes visible, focus goes to the search field.
    LaunchedEffect(visible) {
        if (visible) focusRequester.requestFocus()
    }
    // Each opening starts with an empty search; the hub keeps its state between openings.
    LaunchedEffect(visible) {
        // setSearchText is called only when the hub still holds text, so an already empty search
        // triggers no update.
        if (!visible) return@LaunchedEffect
        searchText.value = ""
        if (hub.state.value.searchText.isNotEmpty()) hub.setSearchText("")
    }
    // onFocusRequested lets the caller clear its flag. LaunchedEffect restarts only when its key
    // changes, so a flag left true could not request focus again.
    LaunchedEffect(requestFocus) {
        if (requestFocus) {
            focusRequester.requestFocus()
            onFocusRequested()
        }
    }
    // Pages in more items as the row nears its end.
    LaunchedEffect(listState) {
        // Keyed on listState, the collection starts once and runs as long as this composition.
        snapshotFlow { listState.layoutInfo }.collect(ScrollLoadObserver<Unit>(hub, state))
    }

    // Collapses the selection to one clamped index and makes it the anchor. With 5 items,
    // select(7) lands on 4 and select(-1) on 0, so the arrow keys stop at the ends. An empty list
    // leaves everything unchanged.
    fun select(index: Int) {
        if (items.isEmpty()) return
        val target = index.coerceIn(0, items.size - 1)
        lastSelectedIndex.value = target
        selectedIds.value = setOf(target)
        anchorIndex.value = target
        multiSelectActive.value = false
    }

    // These tools have dedicated hub methods, and every other tool goes through hub.runTool. The
    // colour picker ignores the item.
    fun runTool(tool: ToolType, item: ClipboardItem) {
        when (tool) {
            ToolType.BASE64_ENCODE -> hub.encodeBase64(item)
            ToolType.BASE64_DECODE -> hub.decodeBase64(item)
            ToolType.URL_ENCODE -> hub.encodeUrl(item)
            ToolType.URL_DECODE -> hub.decodeUrl(item)
            ToolType.ASCII_TO_HEX -> hub.asciiToHex(item)
            ToolType.HEX_TO_ASCII -> hub.hexToAscii(item)
            ToolType.JSON_TO_YAML -> hub.jsonToYaml(item)
            ToolType.YAML_TO_JSON -> hub.yamlToJson(item)
            ToolType.COLOR_PICKER -> hub.openColorPicker()
            ToolType.HASH_CALCULATOR -> hub.calculateHash(item)
            ToolType.HEX_EDITOR -> hub.openHexEditor(item)
            else -> hub.runTool(tool, item)
        }
    }

    CunningClipboardTheme {
        Box(
            modifier = modifier
                .background(MaterialTheme.colorScheme.surface)
                .onPreviewKeyEvent { event ->
                    // Enter's key-up is taken too, so the focused card doesn't also take it for a click.
                    val enter = event.key == Key.Enter || event.key == Key.NumPadEnter
                    // Key-up events pass through unless they are Enter while the tools menu is
                    // closed. With the menu open, nothing but key-down Escape is intercepted.
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent enter && !toolsVisible.value
                    val ctrl = event.isCtrlPressed || event.isMetaPressed
                    when {
                        // Escape is checked before the menu test, so it is always consumed: first
                        // it closes the menu, then the panel.
                        event.key == Key.Escape -> {
                            if (toolsVisible.value) toolsVisible.value = false else onClose()
                            true
                        }
                        // While the tools menu is open, every other key goes on to the menu.
                        toolsVisible.value -> false
                        enter -> {
                            // With several cards selected, all of them are copied in list order.
                            // Otherwise the current card is copied. Either way the selection
                            // resets and the panel closes.
                            if (selectedItems.size > 1) {
                                hub.copyItems(selectedItems)
                                finishSelection(onClose, lastSelectedIndex, selectedIds, anchorIndex, multiSelectActive)
                            } else if (currentItem != null) {
                                hub.copyItem(currentItem)
                                finishSelection(onClose, lastSelectedIndex, selectedIds, anchorIndex, multiSelectActive)
                            }
                            true
                        }
                        // Deletes the multi-selection or the current card, then collapses to a
                        // single card at the current position. That position is clamped against
                        // the list as it stood when the key was pressed.
                        event.key == Key.Delete -> {
                            if (selectedItems.size > 1) hub.deleteItems(selectedItems)
                            else if (currentItem != null) hub.deleteItem(currentItem)
                            select(lastSelectedIndex.value)
                            true
                        }
                        event.key == Key.DirectionRight -> {
                            select(lastSelectedIndex.value + 1)
                            true
                        }
                        event.key == Key.DirectionLeft -> {
                            select(lastSelectedIndex.value - 1)
                            true
                        }
                        // Meta counts as Ctrl, so Cmd works as well. Several cards are pinned
                        // together, while a single card has its pin toggled.
                        ctrl && event.key == Key.P -> {
                            if (selectedItems.size > 1) hub.pinItems(selectedItems)
                            else if (currentItem != null) hub.togglePin(currentItem)
                            true
                        }
                        ctrl && event.key == Key.E -> {
                            currentItem?.let { hub.editItem(it) }
                            true
                        }
                        // Compare runs only with exactly two cards selected. Other counts are
                        // still consumed and do nothing.
                        ctrl && event.key == Key.D -> {
                            if (selectedItems.size == 2) hub.compareItems(selectedItems[0], selectedItems[1])
                            true
                        }
                        // The filter changes the list contents, so the selection goes back to the
                        // first card.
                        ctrl && event.key == Key.S -> {
                            hub.togglePinnedFilter()
                            select(0)
                            true
                        }
                        // The menu can only open with a current item; ToolsMenu is only composed
                        // with one too.
                        ctrl && event.key == Key.T -> {
                            if (currentItem != null) toolsVisible.value = true
                            true
                        }
                        else -> false
                    }
                }
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Each edit filters the list in the hub and resets the selection to the first
                    // result.
                    OutlinedTextField(
                        value = searchText.value,
                        onValueChange = { text ->
                            searchText.value = text
                            hub.setSearchText(text)
                            select(0)
                        },
                        modifier = Modifier.weight(1f).focusRequester(focusRequester),
                        singleLine = true,
                        placeholder = SearchBarSingletons.placeholderTextLambda,
                        leadingIcon = SearchBarSingletons.searchIconLambda,
                        trailingIcon = {
                            if (searchText.value.isNotEmpty()) {
                                // Clearing empties both the local text and the hub's search, but
                                // the selection stays where it was.
                                Box(modifier = Modifier.clickable {
                                    searchText.value = ""
                                    hub.setSearchText("")
                                }) {
                                    SearchBarSingletons.clearIconLambda()
                                }
                            }
                        },
                    )
                    // The label shows the current mode, and a click switches it in the hub.
                    Text(
                        text = if (state.value.isDeepSearchEnabled) "Deep search" else "Quick search",
                        modifier = Modifier.clickable { hub.toggleDeepSearch() },
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 12.sp,
                    )
                    Box(modifier = Modifier.clickable { hub.openWorkTime() }) {
                        SearchBarSingletons.clockIconLambda()
                    }
                    Box(modifier = Modifier.clickable { hub.openSettings() }) {
                        SearchBarSingletons.cogIconLambda()
                    }
                }

                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    LazyRow(
                        state = listState,
                        modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The index passed to the click and pointer handlers is this card's
                        // position in items, the same numbering the selection uses.
                        items(count = items.size, contentType = NullMapperA) { index ->
                            val item = items[index]
                            val selected = index in selectedIds.value
                            ClipboardItemView(
                                item = item,
                                onClick = ItemSelectionAction(hub, multiSelectActive, onClose, lastSelectedIndex, selectedIds, anchorIndex),
                                onLongClick = ItemActionHandler(hub),
                                modifier = Modifier
                                    .pointerInput(index, item) {
                                        // pointerInput restarts this block whenever index or item
                                        // changes, so the handler never keeps an outdated position
                                        // or item.
                                        PointerSelectionHandler(
                                            index, hub, item, selectedIds, lastSelectedIndex, anchorIndex, multiSelectActive, onClose
                                        ).invoke(this)
                                    }
                                    .then(
                                        if (selected) {
                                            // Every index in the selection gets the border, not
                                            // only the current card.
                                            Modifier.border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp))
                                        } else {
                                            Modifier
                                        }
                                    ),
                            )
                        }
                        // The trailing cell appears only while more items load into a non-empty
                        // list. The empty-list loading case is drawn by the AnimatedVisibility
                        // further down.
                        if (state.value.isLoading && items.isNotEmpty()) {
                            item(content = ClipboardComposables.boxLambda)
                        }
                    }
                }

                ShortcutHintBar(
                    selectedCount = selectedItems.size,
                    onPin = { currentItem?.let { hub.togglePin(it) } },
                    onEdit = { currentItem?.let { hub.editItem(it) } },
                    showAll = state.value.showPinnedOnly,
                    hideTools = currentItem == null,
                    showCompare = selectedItems.size == 2,
                )
            }

            // Shown only while the very first page loads and nothing is listed yet.
            AnimatedVisibility(
                visible = state.value.isLoading && items.isEmpty(),
                content = ClipboardComposables.dividerLambda,
            )

            currentItem?.let { item ->
                ToolsMenu(
                    isVisible = toolsVisible.value,
                    onClose = { toolsVisible.value = false },
                    onToolSelected = { tool -> runTool(tool, item) },
                    selectedText = item.plainText,
                    contentType = item.contentType,
                    files = item.filePaths,
                )
            }

            // Dismissing clears the error in the hub's state with an atomic update, which removes
            // the dialog on the next recomposition.
            state.value.error?.let { message ->
                ErrorDialog(message, 0) { hub.mutableState.update { it.copy(error = null) } }
            }
        }
    }
}
