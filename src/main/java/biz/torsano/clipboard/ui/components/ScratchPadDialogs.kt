package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import biz.torsano.clipboard.domain.model.Room

/**
 * Dialog components for the scratch pad screen:
 * - ShareDialog: Dialog for sharing a room via a link
 * - ImportDialog: Dialog for importing a room from a link
 * - DeleteConfirmationDialog: Dialog for confirming note deletion
 * - CollaborationConfirmationDialog: Dialog for confirming collaboration
 * - ErrorDialog: Dialog for displaying error messages
 */

/**
 * Dialog for sharing a room via a link.
 * Displays the shareable link in a read-only field.
 * Shows a note if the room is imported, indicating it can be shared with others.
 */
@Composable
fun ShareDialog(
    link: String,
    room: Room?,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The title comes from a shared composable on ScratchPadDialogsComposables rather
    // than an inline string, so changing it there changes it everywhere it is used.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { shareDialogConfirmButton(onConfirm) },
        dismissButton = { shareDialogDismissButton(onDismiss) },
        title = ScratchPadDialogsComposables.shareRoomContent,
        text = { shareDialogContent(link, room) },
    )
}

/**
 * Dialog for importing a room from a link.
 * Allows the user to enter a shared room link and import it.
 * The import button is enabled only when the link is not blank.
 */
@Composable
fun ImportDialog(
    link: String,
    onLinkChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This dialog keeps no text state of its own. The caller must store each value from
    // onLinkChange and pass it back as link, or typing will not appear and the import button stays
    // disabled.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { importDialogConfirmButton(onConfirm, link) },
        dismissButton = { importDialogCancelButton(onDismiss) },
        title = ScratchPadDialogsComposables.importRoomContent,
        text = {
            importDialogContent(link, onLinkChange)
        },
    )
}

/**
 * Dialog for confirming note deletion.
 * Shown only when a room is given.
 */
@Composable
fun DeleteConfirmationDialog(
    room: Room?,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A null room composes nothing, so this dialog stays hidden even when the caller asks for it.
    // The room's fields are not used and only gate the dialog.
    room?.let {
        ConfirmDialog(
            title = "Delete Note",
            message = "Are you sure you want to delete this note?",
            onConfirm = onConfirm,
            onDismiss = onDismiss,
        )
    }
}

/**
 * Dialog for displaying error messages.
 * Shown only when both the message and the error code are present.
 */
@Composable
fun ErrorDialog(
    message: String?,
    errorCode: Int?,
    onDismiss: () -> Unit,
) {
    // Both values must be non-null. If either one is missing, nothing is shown and onDismiss can
    // never fire, so the caller's error state is never cleared from here.
    if (message != null && errorCode != null) {
        ErrorDialog(
            message = message,
            errorCode = errorCode,
            onDismiss = onDismiss,
        )
    }
}

@Composable
private fun shareDialogContent(
    link: String,
    room: Room?,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Copy this link to share access to this room:")
        Spacer(modifier = Modifier.height(8.dp))
        // The value comes straight from link, and since the field is read-only it only changes
        // when the caller passes a new link.
        TextField(
            value = link,
            // The field is read-only, so edits are ignored
            onValueChange = {},
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
            readOnly = true,
            textStyle = MaterialTheme.typography.bodyMedium,
        )

        Text(
            text = "Other users can import this shared room to collaborate.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // Add a note about sharing imported rooms
        if (room?.isImported == true) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Note: This is an imported room. Sharing it will allow others to import it as well.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun shareDialogConfirmButton(onClick: () -> Unit) {
    Button(
        onClick = onClick,
        content = ScratchPadDialogsComposables.copyLinkContent,
    )
}

@Composable
private fun shareDialogDismissButton(onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
        content = ScratchPadDialogsComposables.closeContent,
    )
}

@Composable
private fun importDialogContent(
    link: String,
    onLinkChange: (String) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Paste a shared room link:")
        Spacer(modifier = Modifier.height(8.dp))
        // The field shows only the caller's link, so anything onLinkChange does not store is lost
        // on recomposition.
        TextField(
            value = link,
            onValueChange = onLinkChange,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
            readOnly = false,
            textStyle = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = "Imported items are marked as shared and cannot be deleted. They will sync with other users.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun importDialogConfirmButton(
    onClick: () -> Unit,
    link: String,
) {
    // Whitespace-only input such as "   " keeps the button disabled. No other check of the link's
    // format happens here before onClick.
    Button(
        onClick = onClick,
        enabled = link.isNotBlank(),
        content = ScratchPadDialogsComposables.importContent,
    )
}

@Composable
private fun importDialogCancelButton(onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
        content = ScratchPadDialogsComposables.cancelContent,
    )
}

@Composable
fun CollaborationConfirmationDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    showWarning: Boolean,
) {
    // Unlike the delete and error dialogs, this one has no null gate and is composed on every
    // call. Whether it shows is decided entirely by the caller.
    CollaborationConfirmDialog(
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        deleteRemoteRoom = showWarning,
    )
}
