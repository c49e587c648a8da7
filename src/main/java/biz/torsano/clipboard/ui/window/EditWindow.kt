/*
 * Wraps one clipboard item in an editor window whose content is EditPane, with the pane's back
 * action closing the window.
 */
package biz.torsano.clipboard.ui.window

import androidx.compose.runtime.Composable
import biz.torsano.clipboard.domain.model.ClipboardItem

data class EditWindow(
    override val title: String = "Editor",
    val item: ClipboardItem
) : Window2 {
    @Composable
    override fun Content(onClose: () -> Unit) {
        biz.torsano.clipboard.ui.screens.EditPane(
            item = item,
            onBack = onClose
        )
    }
}
