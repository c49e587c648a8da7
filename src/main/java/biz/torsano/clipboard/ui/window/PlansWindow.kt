/*
 * Opens the plan upgrade pane in a window, passing showUpgradePrompt (false by default) to
 * PlansPane and closing the window on back.
 */
package biz.torsano.clipboard.ui.window

import androidx.compose.runtime.Composable

data class PlansWindow(
    override val title: String = "Upgrade Your Plan",
    val showUpgradePrompt: Boolean = false
) : Window2 {
    @Composable
    override fun Content(onClose: () -> Unit) {
        biz.torsano.clipboard.ui.screens.PlansPane(
            onBack = onClose,
            showUpgradePrompt = showUpgradePrompt
        )
    }
}
