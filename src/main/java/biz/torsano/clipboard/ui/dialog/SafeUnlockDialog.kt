package biz.torsano.clipboard.ui.dialog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import biz.torsano.clipboard.domain.model.Safe

/**
 * Dialog to unlock a password safe by entering the master password.
 *
 * @param safe The safe to unlock.
 * @param onUnlock Called with the entered password when the user confirms.
 * @param onCancel Called when the user cancels the dialog.
 */
@Composable
fun SafeUnlockDialog(
    safe: Safe,
    onUnlock: (password: String) -> Unit,
    onCancel: () -> Unit
) {
    // Held with remember, so the typed password lives only while this dialog stays in composition
    // and starts empty each time it is shown again.
    var password by remember { mutableStateOf("") }

    // Tapping outside or pressing back goes through onCancel, the same path as the Cancel button.
    AlertDialog(
        onDismissRequest = onCancel,
        title = SafeUnlockDialogSingletons.unlockSafeTitleLambda,
        text = {
            Column {
                // This prompt is a fixed English string with the safe name inserted, unlike the
                // title and buttons, which come from SafeUnlockDialogSingletons.
                Text("Enter the master password for \"${safe.name}\"")
                Spacer(Modifier.height(16.dp))
                // Characters are masked, and singleLine keeps the entry on one line.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = SafeUnlockDialogSingletons.masterPasswordLambda,
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            // The button stays disabled while the field is empty or whitespace only, so
            // onUnlock never receives a blank password. Any other text, including leading or
            // trailing spaces, is passed through unchanged.
            TextButton(
                onClick = { onUnlock(password) },
                enabled = password.isNotBlank(),
                content = SafeUnlockDialogSingletons.unlockButtonLambda
            )
        },
        dismissButton = {
            TextButton(onClick = onCancel, content = SafeUnlockDialogSingletons.cancelButtonLambda)
        }
    )
}
