/*
 * Holds fixed text labels for a dialog. The two RowScope lambdas fit button content slots, and the
 * title lambda takes no receiver.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared composable lambdas used by the collaboration confirm dialog. */
internal object ComposableSingletonsCollaborationConfirmDialog {
    /**
     * Its label text is the same as dialogTitle.
     */
    val disableButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Disable Collaboration")
    }
    val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    val dialogTitle: @Composable () -> Unit = {
        Text("Disable Collaboration")
    }
}
