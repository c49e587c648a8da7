package biz.torsano.clipboard.ui.window

import androidx.compose.runtime.Composable
import biz.torsano.clipboard.ui.screens.WorkTimeScreen

/**
 * A single shared window instance that shows the work-time screen; it never calls `onClose`.
 */
data object WorkTimeWindow : Window2 {
    override val title: String = "Work Time Estimator"

    @Composable
    override fun Content(onClose: () -> Unit) {
        WorkTimeScreen()
    }
}
