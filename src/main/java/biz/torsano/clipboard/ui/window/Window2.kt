package biz.torsano.clipboard.ui.window

import androidx.compose.runtime.Composable

/**
 * A window with a title and composable content that can close itself via [Content]'s onClose.
 */
sealed interface Window2 {
    /**
     * Shown as the window's heading; each implementation supplies a default or derives it.
     */
    val title: String
    
    @Composable
    fun Content(onClose: () -> Unit)
}
