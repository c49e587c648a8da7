/*
 * Turns pointer events on one list row into selection changes, sharing the selection state with
 * other rows through Compose state holders. Each accepted event takes one of three paths, chosen
 * by modifier keys: a toggle, a range from an anchor, or a plain click. A plain click outside
 * multi-select selects only this row, copies its item through the view model, then passes the
 * shared state to finishSelection.
 */
package biz.torsano.clipboard.ui.screens

import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.runtime.MutableState
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.viewmodel.ClipboardHub

/**
 * index is the row's position and is also the value stored in selectedIds, so selected ids here
 * are list positions.
 */
internal class PointerSelectionHandler(
    private val index: Int,
    private val repository: ClipboardHub,
    private val item: ClipboardItem,
    private val selectedIds: MutableState<Set<Int>>,
    private val lastSelectedIndex: MutableState<Int>,
    private val anchorIndex: MutableState<Int?>,
    private val multiSelectActive: MutableState<Boolean>,
    private val onSelectionChanged: () -> Unit,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        scope.awaitPointerEventScope {
            // Loops for as long as the enclosing scope runs, handling each event returned by
            // awaitPointerEvent(); events other than presses are skipped.
            while (true) {
                val event = awaitPointerEvent()
                if (event.type == PointerEventType.Press) {
                    // Ctrl or Meta toggles the item, Shift selects the range from the anchor
                    val ctrl = event.keyboardModifiers.isCtrlPressed || event.keyboardModifiers.isMetaPressed
                    val shift = event.keyboardModifiers.isShiftPressed
                    if (ctrl) {
                        val newSet = selectedIds.value.toMutableSet()
                        if (newSet.contains(index)) newSet.remove(index) else newSet.add(index)
                        selectedIds.value = newSet
                        lastSelectedIndex.value = index
                        anchorIndex.value = index
                        // Multi-select stays on only while two or more rows remain, so toggling
                        // down to one row lets the next plain click copy again.
                        multiSelectActive.value = selectedIds.value.size > 1
                    } else if (shift) {
                        // With no anchor yet, the last selected row becomes the anchor, so the !!
                        // below always finds a value.
                        if (anchorIndex.value == null) {
                            anchorIndex.value = lastSelectedIndex.value
                        }
                        val anchor = anchorIndex.value!!
                        val a = anchor
                        val b = index
                        val min = minOf(a, b)
                        val max = maxOf(a, b)
                        // Replaces the whole selection with the range, e.g. anchor 2 and index 5
                        // give {2, 3, 4, 5}; the anchor is left as is, so later Shift clicks span
                        // from the same row.
                        selectedIds.value = (min..max).toSet()
                        lastSelectedIndex.value = index
                        multiSelectActive.value = selectedIds.value.size > 1
                    } else {
                        // While multi-select is on, a plain click toggles like Ctrl but keeps the
                        // existing anchor.
                        if (multiSelectActive.value) {
                            val newSet = selectedIds.value.toMutableSet()
                            if (newSet.contains(index)) newSet.remove(index) else newSet.add(index)
                            selectedIds.value = newSet
                            lastSelectedIndex.value = index
                            multiSelectActive.value = selectedIds.value.size > 1
                        } else {
                            // Single selection: this row becomes both the last selected row and
                            // the new anchor before its item is copied.
                            lastSelectedIndex.value = index
                            selectedIds.value = setOf(index)
                            anchorIndex.value = index
                            repository.copyItem(item)
                            finishSelection(onSelectionChanged, lastSelectedIndex, selectedIds, anchorIndex, multiSelectActive)
                        }
                    }
                }
            }
        }
    }
}
