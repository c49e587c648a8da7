/*
 * Shows the dialog that creates a safe: name, description, master password entered twice, a colour
 * from a fixed set and an auto-lock time. All values live in remembered state in this composable.
 * The only derived value is whether the two passwords differ, which drives the error on the
 * confirm field. Create passes the trimmed name and description, plus the password exactly as
 * typed, the chosen colour string and the timeout to onCreate. Closing the dialog drops all typed
 * values.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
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

/** Colours offered for a new safe, as stored in Safes.icon_color. */
private val safeColors = listOf("#2196F3", "#4CAF50", "#FF9800", "#9C27B0", "#F44336", "#009688", "#607D8B")

/** Auto-lock choices in minutes; -1 never locks (see SafeSession.isExpired). */
private val autoLockMinutes = listOf(5, 15, 30, 60, -1)

/**
 * Asks for a new safe's name, description, master password (typed twice), colour and auto-lock
 * time. onCreate gets (name, description, password, iconColor, timeoutMinutes); Create stays
 * disabled until the name is set and both passwords match.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun SafeCreationDialog(
    onCreate: (String, String, String, String, Int) -> Unit,
    onDismiss: () -> Unit
) {
    // Trimmed only when passed on, so a name of only spaces keeps Create disabled.
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // Passed to onCreate untrimmed, so leading or trailing spaces are part of the password.
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // Defaults to the first colour offered, so a colour is always chosen.
    var iconColor by remember { mutableStateOf(safeColors.first()) }
    // Defaults to 15, one of the autoLockMinutes choices, so one chip starts selected.
    var timeoutMinutes by remember { mutableStateOf(15) }
    // The error shows only after something is typed in the confirm field, so an empty confirm
    // field is never marked red. Create is gated on its own check: a non-blank name, a non-empty
    // password and an exact match. While the confirm field is empty, Create stays disabled without
    // any error showing.
    val mismatch = confirmPassword.isNotEmpty() && confirmPassword != password

    AlertDialog(
        onDismissRequest = onDismiss,
        title = SafeCreationDialogSingletons.createNewSafeLambda,
        text = {
            Column(
                modifier = Modifier.width(460.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = SafeCreationDialogSingletons.safeNameLambda,
                    placeholder = SafeCreationDialogSingletons.mySafeLambda,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // Not single-line, so the description may contain line breaks; it is trimmed on
                // create.
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = SafeCreationDialogSingletons.descriptionLambda,
                    placeholder = SafeCreationDialogSingletons.storePasswordsLambda,
                    modifier = Modifier.fillMaxWidth()
                )
                // The value is masked but held in memory as a plain String until the dialog leaves
                // composition.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = SafeCreationDialogSingletons.masterPasswordLambda,
                    supportingText = SafeCreationDialogSingletons.encryptWarningLambda,
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // Compares exactly with the password, including case and spaces.
                OutlinedTextField(
                    value = confirmPassword,
                    onValueChange = { confirmPassword = it },
                    label = SafeCreationDialogSingletons.confirmPasswordLambda,
                    isError = mismatch,
                    supportingText = if (mismatch) ({ Text("Passwords do not match") }) else null,
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                SafeCreationDialogSingletons.colorLambda()
                // Draws one 28dp circle per colour in safeColors; a click stores that hex string
                // as iconColor.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The chosen colour gets a 3dp ring in the theme's onSurface colour. The
                    // others get a zero-width border in their own colour, so they show no ring.
                    safeColors.forEach { hex ->
                        Box(
                            modifier = Modifier
                                .size(28.dp)
                                .background(safeColor(hex), CircleShape)
                                .border(
                                    width = if (hex == iconColor) 3.dp else 0.dp,
                                    color = if (hex == iconColor) MaterialTheme.colorScheme.onSurface else safeColor(hex),
                                    shape = CircleShape
                                )
                                .clickable { iconColor = hex }
                        )
                    }
                }
                SafeCreationDialogSingletons.autoLockLambda()
                // FlowRow wraps the chips onto more lines when the 460dp width runs out. The value
                // -1 is labelled "Never", and the other values are labelled "<n> min".
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    autoLockMinutes.forEach { minutes ->
                        FilterChip(
                            selected = timeoutMinutes == minutes,
                            onClick = { timeoutMinutes = minutes },
                            label = { Text(if (minutes == -1) "Never" else "$minutes min") }
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onCreate(name.trim(), description.trim(), password, iconColor, timeoutMinutes) },
                enabled = name.isNotBlank() && password.isNotEmpty() && password == confirmPassword,
                content = SafeCreationDialogSingletons.createSafeLambda
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = SafeCreationDialogSingletons.cancelLambda)
        }
    )
}
