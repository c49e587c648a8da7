/*
 * Shows a two-button Compose alert dialog; dismissing by tapping outside or pressing back calls
 * the same onDismiss as the cancel button.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Reusable confirmation dialog with customizable text
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    confirmText: String = "Confirm",
    cancelText: String = "Cancel"
) {
    // AlertDialog never closes itself, so the caller must stop composing it from onConfirm or
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(confirmText) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(cancelText) }
        },
        title = { Text(title) },
        text = { Text(message) }
    )
}
