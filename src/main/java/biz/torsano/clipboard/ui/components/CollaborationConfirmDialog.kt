/*
 * Builds a confirmation dialog whose message text changes with deleteRemoteRoom, while the title
 * and buttons stay the same. The public composable passes the caller's two callbacks to private
 * helpers: the confirm button calls onConfirm, and both the Cancel button and a dismiss request go
 * to onDismiss. Nothing here changes any state, so the caller decides what to do and whether to
 * hide the dialog.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Confirmation dialog for disabling collaboration.
 * Shows a different description depending on whether the remote room will be deleted
 * or the note only disconnects from it.
 */
@Composable
fun CollaborationConfirmDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    deleteRemoteRoom: Boolean,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = "Disable Collaboration",
                style = MaterialTheme.typography.headlineSmall,
            )
        },
        text = { DialogMessage(deleteRemoteRoom) },
        confirmButton = { ConfirmButton(onConfirm) },
        dismissButton = { CancelButton(onDismiss) },
    )
}

@Composable
private fun DialogMessage(deleteRemoteRoom: Boolean) {
    Column {
        Text(text = "Are you sure you want to disable collaboration for this note?")
        // Separates the question from the text that explains what will happen.
        Spacer(modifier = Modifier.height(12.dp))

        // Only this paragraph depends on deleteRemoteRoom: true describes deleting the room, and
        // false describes a disconnect that keeps it.
        val descriptionText = if (deleteRemoteRoom) {
            "This will delete the remote room and all its content. All existing content will be preserved locally."
        } else {
            "This will disconnect from the remote room. The remote room will be preserved and you can reconnect later."
        }

        Text(
            text = descriptionText,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
private fun ConfirmButton(onConfirm: () -> Unit) {
    Button(
        onClick = onConfirm,
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
    ) {
        Text("Disable Collaboration")
    }
}

@Composable
private fun CancelButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) {
        Text("Cancel")
    }
}
