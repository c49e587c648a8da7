/*
 * Describes a window that compares two clipboard items in DiffScreen, with the screen's back
 * navigation running the caller's onClose to close it.
 */
package biz.torsano.clipboard.ui.window

import androidx.compose.runtime.Composable
import biz.torsano.clipboard.domain.model.ClipboardItem

data class DiffWindow(
    val leftItem: ClipboardItem,
    val rightItem: ClipboardItem,
    override val title: String = "Diff"
) : Window2 {
    @Composable
    override fun Content(onClose: () -> Unit) {
        biz.torsano.clipboard.ui.screens.DiffScreen(
            leftItem = leftItem,
            rightItem = rightItem,
            onNavigateBack = onClose
        )
    }
}
