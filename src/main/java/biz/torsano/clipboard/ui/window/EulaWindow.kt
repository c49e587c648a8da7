/*
 * Shows the license agreement in a window and reports the user's choice through the onAccept or
 * onDecline callbacks.
 */
package biz.torsano.clipboard.ui.window

import androidx.compose.runtime.Composable

data class EulaWindow(
    override val title: String = "License Agreement",
    val onAccept: () -> Unit,
    val onDecline: () -> Unit
) : Window2 {
    @Composable
    override fun Content(onClose: () -> Unit) {
        // Each choice runs the caller's callback first and then onClose, so the window closes only
        // after that callback returns.
        biz.torsano.clipboard.ui.screens.EulaScreen(
            onAccept = {
                onAccept()
                onClose()
            },
            onDecline = {
                onDecline()
                onClose()
            }
        )
    }
}
