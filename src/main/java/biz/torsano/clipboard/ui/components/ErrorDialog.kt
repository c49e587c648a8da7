/*
 * Shows a modal alert with a warning icon, a fixed "Error" title, the message with its numeric
 * code beneath, and an OK button. ErrorDialog gets the button and body lambdas from two private
 * factory functions and passes them to the Material 3 AlertDialog. The OK button and an outside
 * dismiss request call the same onDismiss callback, so hiding the dialog is up to the caller.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Display an error alert dialog
 */
@Composable
fun ErrorDialog(message: String, errorCode: Int, onDismiss: () -> Unit) {
    val renderDismissButton = renderDismissButtonFun(onDismiss)

    val renderMessageContent = renderMessageContentFun(message, errorCode)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = renderDismissButton,
        icon = { Icon(Icons.Default.Warning, contentDescription = null) },
        title = { Text("Error") },
        text = renderMessageContent
    )
}

/**
 * Returns a composable lambda that captures onDismiss, so the button is built outside composition
 * and drawn later in the confirm slot.
 */
private fun renderDismissButtonFun(onDismiss: () -> Unit): @Composable () -> Unit {
    val renderDismissButton = @Composable {
        Button(
            onClick = onDismiss,
            content = { Text("OK") }
        )
    }
    return renderDismissButton
}

/**
 * The return type is nullable to match AlertDialog's optional text slot, yet a non-null lambda is
 * always returned.
 */
private fun renderMessageContentFun(message: String, errorCode: Int): @Composable (() -> Unit)? {
    val renderMessageContent = @Composable {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = message,
                style = MaterialTheme.typography.bodyMedium,
            )

            Spacer(modifier = Modifier.height(8.dp))

            // The code is written as a plain decimal, so errorCode 404 shows "Error code: 404".
            Text(
                text = "Error code: $errorCode",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    return renderMessageContent
}
