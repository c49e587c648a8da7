/*
 * Holds the open in-app windows as an observable list that Compose redraws when it changes. The
 * last entry is the topmost window. Each `show…` or `add…` call either moves a matching open
 * window to the end or appends a new one, so most window kinds stay single. Diff and edit windows
 * are matched by item ids, and EULA dialogs are never matched, so repeated `addDialog` calls stack
 * duplicates.
 */
package biz.torsano.clipboard.ui.window

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.ui.components.ToolType

class WindowStack {
    /**
     * A snapshot state list makes every add or remove trigger recomposition of the windows that
     * read it.
     */
    private val items: SnapshotStateList<Window2> = mutableStateListOf()

    val getItems: List<Window2>
        get() = items.toList()

    fun showDiffWindow(leftItem: ClipboardItem, rightItem: ClipboardItem) {
        val existing = items.filterIsInstance<DiffWindow>().find {
            // The match depends on order, so a swapped left/right pair opens a second diff window.
            it.leftItem.itemId == leftItem.itemId && it.rightItem.itemId == rightItem.itemId
        }
        if (existing != null) {
            val index = items.indexOf(existing)
            if (index >= 0) {
                items.removeAt(index)
                items.add(existing)
            }
        } else {
            items.add(DiffWindow(leftItem = leftItem, rightItem = rightItem))
        }
    }

    fun showSettingsWindow() {
        val existing = items.filterIsInstance<SettingsWindow>().firstOrNull()
        if (existing != null) {
            val index = items.indexOf(existing)
            if (index >= 0) {
                items.removeAt(index)
                items.add(existing)
            }
        } else {
            items.add(SettingsWindow())
        }
    }

    fun removeItem(window: Window2) {
        // Removes directly, even for a EULA window, so its decline callback does not run.
        items.remove(window)
    }

    /** Closing the License Agreement window (title-bar X, Esc) declines it, as its Decline button does. */
    fun closeItem(window: Window2) {
        // Whether the EULA window leaves the list depends on what `onDecline` does.
        if (window is EulaWindow) window.onDecline() else items.remove(window)
    }

    fun showEditWindow(item: ClipboardItem) {
        val existing = items.filterIsInstance<EditWindow>().find {
            it.item.itemId == item.itemId
        }
        if (existing != null) {
            val index = items.indexOf(existing)
            if (index >= 0) {
                items.removeAt(index)
                items.add(existing)
            }
        } else {
            items.add(EditWindow(item = item))
        }
    }

    fun showWorkTimeWindow() {
        val existing = items.filterIsInstance<WorkTimeWindow>().firstOrNull()
        if (existing != null) {
            val index = items.indexOf(existing)
            if (index >= 0) {
                items.removeAt(index)
                items.add(existing)
            }
        } else {
            // `WorkTimeWindow` is a single object, so the same instance is added each time.
            items.add(WorkTimeWindow)
        }
    }

    fun setStatusWindow(showUpgradePrompt: Boolean = false) {
        val existing = items.filterIsInstance<PlansWindow>().firstOrNull()
        if (existing != null) {
            // Already open: move it to the top
            val index = items.indexOf(existing)
            if (index >= 0) {
                items.removeAt(index)
                items.add(existing)
            }
        } else {
            // If the window is already open, a new `showUpgradePrompt` value is ignored and only
            // the window's position changes.
            items.add(PlansWindow(showUpgradePrompt = showUpgradePrompt))
        }
    }

    fun addDialog(onAccept: () -> Unit, onDecline: () -> Unit) {
        items.add(EulaWindow(
            onAccept = onAccept,
            onDecline = onDecline
        ))
    }

    fun addEditor(
        tool: ToolType,
        item: ClipboardItem? = null,
        onFileOperation: ((ToolType, ClipboardItem) -> Unit)? = null
    ) {
        // An open tools window is only raised; the new `tool`, `item` and callback are not passed
        // to it.
        val existing = items.filterIsInstance<ToolsWindow>().firstOrNull()
        if (existing != null) {
            // Already open: bring it to the front
            val index = items.indexOf(existing)
            if (index >= 0) {
                items.removeAt(index)
                items.add(existing)
            }
        } else {
            items.add(ToolsWindow(initialTool = tool, clipboardItem = item, onFileOperation = onFileOperation))
        }
    }
}
