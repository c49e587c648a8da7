/*
 * Hosts the settings pane as a window whose only parameter is its title, with back navigation
 * wired to onClose.
 */
package biz.torsano.clipboard.ui.window

import androidx.compose.runtime.Composable

data class SettingsWindow(
    override val title: String = "Settings"
) : Window2 {
    @Composable
    override fun Content(onClose: () -> Unit) {
        biz.torsano.clipboard.ui.screens.SettingsPane(
            onNavigateBack = onClose
        )
    }
}
