/*
 * Shows one SafeItem in a Material 3 alert dialog. It picks the labelled fields to draw from the
 * item's type, and one editing flag switches each field between a read-only row and an editable
 * TextField. Every value the dialog draws lives in remembered local state, grouped per item type,
 * except for FILE items, which read straight from item.data. Four reveal flags control masking,
 * and each is shared by the edit-mode eye icon and the read-only SecretField, so a reveal carries
 * over when the mode flips. The dialog returns nothing itself: Close and outside dismissal go to
 * onDismiss, and Edit goes to onEdit with the item.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import biz.torsano.clipboard.domain.model.FileData
import biz.torsano.clipboard.domain.model.ItemType
import biz.torsano.clipboard.domain.model.SafeItem

/**
 * Draws the dialog for item and leaves its visibility to the caller. onDismissRequest fires on a
 * back press or a tap outside, and Close reuses the same callback, but nothing in this function
 * removes the dialog. The caller must stop composing it when onDismiss runs. The state below is
 * created with remember and no keys, so it survives recomposition for as long as the dialog stays
 * composed. Passing a different item to the same composed dialog keeps the earlier values and
 * flags.
 */
@Composable
fun SafeItemViewDialog(
    item: SafeItem,
    onDismiss: () -> Unit,
    onEdit: (SafeItem) -> Unit
) {
    // Switches the fields between read-only display and editable text fields
    var isEditing by remember { mutableStateOf(false) }

    // Common title state
    var titleValue by remember { mutableStateOf("") }

    // Password field states
    var passwordValue by remember { mutableStateOf("") }
    // The username, URL and notes for PASSWORD items sit beside passwordValue above. Only the
    // password is drawn masked; these three always render as plain text in both modes.
    var usernameValue by remember { mutableStateOf("") }
    var websiteUrlValue by remember { mutableStateOf("") }
    var notesValue by remember { mutableStateOf("") }
    
    // Secure note states
    var noteContent by remember { mutableStateOf("") }
    
    // Credit card states
    var cardholderName by remember { mutableStateOf("") }
    var cardNumberValue by remember { mutableStateOf("") }
    var expiryMonthValue by remember { mutableStateOf("") }
    var expiryYearValue by remember { mutableStateOf("") }
    // The CVV is held apart from the card number so it can be masked and revealed on its own,
    // through isCVVVisible below.
    var cvvValue by remember { mutableStateOf("") }
    var cardNotesValue by remember { mutableStateOf("") }
    
    // Identity states
    var firstNameValue by remember { mutableStateOf("") }
    var lastNameValue by remember { mutableStateOf("") }
    var emailValue by remember { mutableStateOf("") }
    var phoneValue by remember { mutableStateOf("") }
    var addressValue by remember { mutableStateOf("") }
    var identityNotesValue by remember { mutableStateOf("") }
    
    // Bank account states
    var accountNameValue by remember { mutableStateOf("") }
    var accountNumberValue by remember { mutableStateOf("") }
    var routingNumberValue by remember { mutableStateOf("") }
    var bankNameValue by remember { mutableStateOf("") }
    var accountTypeValue by remember { mutableStateOf("") }
    var bankNotesValue by remember { mutableStateOf("") }
    
    // Document states
    var fileNameValue by remember { mutableStateOf("") }
    var documentContent by remember { mutableStateOf("") }
    var documentNotesValue by remember { mutableStateOf("") }

    
    // Visibility toggle states
    var isPasswordVisible by remember { mutableStateOf(false) }
    // Every secret has its own flag, so revealing the card number leaves the CVV hidden and the
    // reverse. All four start false, so each secret opens masked. Each flag is read both by the
    // edit TextField's transformation and by SecretField in view mode.
    var isCardNumberVisible by remember { mutableStateOf(false) }
    var isCVVVisible by remember { mutableStateOf(false) }
    var isAccountNumberVisible by remember { mutableStateOf(false) }

    // The size limits are placed on the inner Column rather than on the dialog. That way the field
    // list scrolls inside the text slot while the title and the two buttons stay fixed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = item.title,
                fontSize = 18.sp
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .width(500.dp)
                    .heightIn(max = 600.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // In edit mode the title gets its own field at the top. In view mode the title
                // appears only in the dialog header, taken from item.title, so no read-only row
                // repeats it.
                if (isEditing) {
                    TextField(
                        value = titleValue,
                        onValueChange = { titleValue = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Title") },
                        singleLine = true
                    )
                }
                // Only the branch for the item's type is composed, so the state groups for the
                // other types are kept but never drawn. Each branch follows the same pattern: a
                // TextField wired to its state variable when editing, and otherwise a
                // ReadOnlyField or SecretField given the same variable.
                when (item.type) {
                    ItemType.PASSWORD -> {
                        if (isEditing) {
                            TextField(
                                value = usernameValue,
                                onValueChange = { usernameValue = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Username/Email") },
                                singleLine = true
                            )
                        } else {
                            // ReadOnlyField receives a label and the current state value. It gets
                            // no callback, so nothing in view mode can change the value.
                            ReadOnlyField("Username/Email", usernameValue)
                        }
                        if (isEditing) {
                            // The edit field masks through visualTransformation only.
                            // PasswordVisualTransformation changes how the characters are drawn,
                            // not passwordValue itself, so the stored value stays the real text
                            // whichever way the flag is set.
                            TextField(
                                value = passwordValue,
                                onValueChange = { passwordValue = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Password") },
                                trailingIcon = {
                                    IconButton(onClick = { isPasswordVisible = !isPasswordVisible }) {
                                        // The icon shows the action a tap will take, not the
                                        // current state. While the text is visible it shows
                                        // VisibilityOff with the description "Hide"; while masked
                                        // it shows Visibility with "Show".
                                        Icon(
                                            imageVector = if (isPasswordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                            contentDescription = if (isPasswordVisible) "Hide" else "Show"
                                        )
                                    }
                                },
                                visualTransformation = if (isPasswordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                                singleLine = true
                            )
                        } else {
                            // SecretField gets the current flag together with a setter. A reveal
                            // done in view mode therefore writes the same isPasswordVisible the
                            // edit field reads, and it stays in effect after switching modes.
                            SecretField("Password", passwordValue, isPasswordVisible, { isPasswordVisible = it })
                        }
                        if (isEditing) {
                            TextField(
                                value = websiteUrlValue,
                                onValueChange = { websiteUrlValue = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Website URL") },
                                singleLine = true
                            )
                        } else {
                            ReadOnlyField("Website URL", websiteUrlValue)
                        }
                        if (isEditing) {
                            // Notes fields omit singleLine, so Enter adds a line break. maxLines =
                            // 3 caps how tall the field grows; longer text scrolls inside the
                            // field.
                            TextField(
                                value = notesValue,
                                onValueChange = { notesValue = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Notes") },
                                maxLines = 3
                            )
                        } else {
                            ReadOnlyField("Notes", notesValue)
                        }
                    }
                    ItemType.SECURE_NOTE -> {
                        if (isEditing) {
                            // Note content gets a taller field than the notes fields. It keeps at
                            // least 4 lines of height even when short or empty, and grows to at
                            // most 8 before scrolling internally.
                            TextField(
                                value = noteContent,
                                onValueChange = { noteContent = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Content") },
                                maxLines = 8,
                                minLines = 4
                            )
                        } else {
                            ReadOnlyField("Content", noteContent)
                        }
                    }
                    ItemType.CREDIT_CARD -> {
                        if (isEditing) {
                            TextField(
                                value = cardholderName,
                                onValueChange = { cardholderName = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Cardholder Name") },
                                singleLine = true
                            )
                        } else {
                            ReadOnlyField("Cardholder Name", cardholderName)
                        }
                        if (isEditing) {
                            TextField(
                                value = cardNumberValue,
                                onValueChange = { cardNumberValue = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Card Number") },
                                trailingIcon = {
                                    IconButton(onClick = { isCardNumberVisible = !isCardNumberVisible }) {
                                        Icon(
                                            imageVector = if (isCardNumberVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                            contentDescription = if (isCardNumberVisible) "Hide" else "Show"
                                        )
                                    }
                                },
                                visualTransformation = if (isCardNumberVisible) VisualTransformation.None else PasswordVisualTransformation(),
                                singleLine = true
                            )
                        } else {
                            SecretField("Card Number", cardNumberValue, isCardNumberVisible, { isCardNumberVisible = it })
                        }
                        // One Row serves both modes, so expiry and CVV sit side by side in either
                        // mode. Only the children change: three fields while editing and two
                        // wrapped read-only fields otherwise.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            if (isEditing) {
                                // weight(1f) on each of the three fields splits the Row's width
                                // evenly after the 8.dp gaps. Each field takes a third, and no
                                // field receives a fixed width.
                                TextField(
                                    value = expiryMonthValue,
                                    onValueChange = { expiryMonthValue = it },
                                    modifier = Modifier.weight(1f),
                                    label = { Text("MM") },
                                    singleLine = true
                                )
                                TextField(
                                    value = expiryYearValue,
                                    onValueChange = { expiryYearValue = it },
                                    modifier = Modifier.weight(1f),
                                    label = { Text("YYYY") },
                                    singleLine = true
                                )
                                TextField(
                                    value = cvvValue,
                                    onValueChange = { cvvValue = it },
                                    modifier = Modifier.weight(1f),
                                    label = { Text("CVV") },
                                    trailingIcon = {
                                        IconButton(onClick = { isCVVVisible = !isCVVVisible }) {
                                            Icon(
                                                imageVector = if (isCVVVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                                contentDescription = if (isCVVVisible) "Hide" else "Show"
                                            )
                                        }
                                    },
                                    visualTransformation = if (isCVVVisible) VisualTransformation.None else PasswordVisualTransformation(),
                                    singleLine = true
                                )
                            } else {
                                // ReadOnlyField and SecretField take no modifier here, so each is
                                // wrapped in a Column, which can take the RowScope weight. This
                                // gives the two read-only cells half of the Row each.
                                Column(modifier = Modifier.weight(1f)) {
                                    // The two raw strings are joined with a slash and nothing is
                                    // padded or checked. A month typed as "3" and a year typed as
                                    // "29" display as "3/29", exactly as entered.
                                    ReadOnlyField("Expiry", expiryMonthValue + "/" + expiryYearValue)
                                }
                                Column(modifier = Modifier.weight(1f)) {
                                    // This shares isCVVVisible with the CVV edit field's icon, the
                                    // same sharing as for the password.
                                    SecretField("CVV", cvvValue, isCVVVisible, { isCVVVisible = it })
                                }
                            }
                        }
                        if (isEditing) {
                            TextField(
                                value = cardNotesValue,
                                onValueChange = { cardNotesValue = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Notes") },
                                maxLines = 3
                            )
                        } else {
                            // The credit-card branch keeps its notes in cardNotesValue, so notes
                            // typed under another item type never appear here.
                            ReadOnlyField("Notes", cardNotesValue)
                        }
                    }
                    ItemType.IDENTITY -> {
                        // First and last name share one Row in both modes, split in half by
                        // weight. The view-mode cells are wrapped in Columns for the same RowScope
                        // reason as the expiry row.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            if (isEditing) {
                                TextField(
                                    value = firstNameValue,
                                    onValueChange = { firstNameValue = it },
                                    modifier = Modifier.weight(1f),
                                    label = { Text("First Name") },
                                    singleLine = true
                                )
                                TextField(
                                    value = lastNameValue,
                                    onValueChange = { lastNameValue = it },
                                    modifier = Modifier.weight(1f),
                                    label = { Text("Last Name") },
                                    singleLine = true
                                )
                            } else {
                                Column(modifier = Modifier.weight(1f)) {
                                    ReadOnlyField("First Name", firstNameValue)
                                }
                                Column(modifier = Modifier.weight(1f)) {
                                    ReadOnlyField("Last Name", lastNameValue)
                                }
                            }
                        }
                        // Unlike the password branch, identity groups its four remaining fields
                        // under one isEditing check per mode. The order is email, phone, address,
                        // notes, the same in both modes, so switching modes keeps each field in
                        // place.
                        if (isEditing) {
                            TextField(
                                value = emailValue,
                                onValueChange = { emailValue = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Email") },
                                singleLine = true
                            )
                            TextField(
                                value = phoneValue,
                                onValueChange = { phoneValue = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Phone") },
                                singleLine = true
                            )
                            // The address is multi-line like notes, capped at 3 visible lines,
                            // while email and phone are single-line.
                            TextField(
                                value = addressValue,
                                onValueChange = { addressValue = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Address") },
                                maxLines = 3
                            )
                            TextField(
                                value = identityNotesValue,
                                onValueChange = { identityNotesValue = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Notes") },
                                maxLines = 3
                            )
                        } else {
                            ReadOnlyField("Email", emailValue)
                            ReadOnlyField("Phone", phoneValue)
                            ReadOnlyField("Address", addressValue)
                            ReadOnlyField("Notes", identityNotesValue)
                        }
                    }
                    ItemType.BANK_ACCOUNT -> {
                        // The bank account branch mixes the two layouts. Name and number each get
                        // their own mode check, and the last four fields share one check, as in
                        // the identity branch.
                        if (isEditing) {
                            TextField(
                                value = accountNameValue,
                                onValueChange = { accountNameValue = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Account Name") },
                                singleLine = true
                            )
                        } else {
                            ReadOnlyField("Account Name", accountNameValue)
                        }
                        if (isEditing) {
                            // The account number is the only masked bank field, with its own
                            // reveal flag. Routing number, bank name and account type always show
                            // as plain text.
                            TextField(
                                value = accountNumberValue,
                                onValueChange = { accountNumberValue = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Account Number") },
                                trailingIcon = {
                                    IconButton(onClick = { isAccountNumberVisible = !isAccountNumberVisible }) {
                                        Icon(
                                            imageVector = if (isAccountNumberVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                            contentDescription = if (isAccountNumberVisible) "Hide" else "Show"
                                        )
                                    }
                                },
                                visualTransformation = if (isAccountNumberVisible) VisualTransformation.None else PasswordVisualTransformation(),
                                singleLine = true
                            )
                        } else {
                            SecretField("Account Number", accountNumberValue, isAccountNumberVisible, { isAccountNumberVisible = it })
                        }
                        if (isEditing) {
                            // The routing number uses a plain single-line field with no masking or
                            // reveal icon, unlike the account number above it.
                            TextField(
                                value = routingNumberValue,
                                onValueChange = { routingNumberValue = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Routing Number") },
                                singleLine = true
                            )
                            TextField(
                                value = bankNameValue,
                                onValueChange = { bankNameValue = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Bank Name") },
                                singleLine = true
                            )
                            TextField(
                                value = accountTypeValue,
                                onValueChange = { accountTypeValue = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Account Type") },
                                singleLine = true
                            )
                            TextField(
                                value = bankNotesValue,
                                onValueChange = { bankNotesValue = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Notes") },
                                maxLines = 3
                            )
                        } else {
                            // The read-only rows follow the edit-mode order: routing number, bank
                            // name, account type, notes.
                            ReadOnlyField("Routing Number", routingNumberValue)
                            ReadOnlyField("Bank Name", bankNameValue)
                            ReadOnlyField("Account Type", accountTypeValue)
                            ReadOnlyField("Notes", bankNotesValue)
                        }
                    }
                    ItemType.DOCUMENT -> {
                        if (isEditing) {
                            // DOCUMENT items are edited and shown from the local strings
                            // fileNameValue, documentContent and documentNotesValue. They do not
                            // read item.data, unlike the FILE branch below.
                            TextField(
                                value = fileNameValue,
                                onValueChange = { fileNameValue = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("File Name") },
                                singleLine = true
                            )
                            // Document content uses the same 4 to 8 line sizing as a secure note's
                            // content.
                            TextField(
                                value = documentContent,
                                onValueChange = { documentContent = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Content") },
                                maxLines = 8,
                                minLines = 4
                            )
                            TextField(
                                value = documentNotesValue,
                                onValueChange = { documentNotesValue = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Notes") },
                                maxLines = 3
                            )
                        } else {
                            ReadOnlyField("File Name", fileNameValue)
                            ReadOnlyField("Content", documentContent)
                            ReadOnlyField("Notes", documentNotesValue)
                        }
                    }
                    // This branch depends on item.data being a non-null FileData. The !! operator
                    // throws NullPointerException when data is null, and the cast throws
                    // ClassCastException for any other type, so a FILE item without FileData ends
                    // composition with an exception. The isEditing flag is not read here.
                    ItemType.FILE -> {
                        // File items are always shown read-only
                        val data = item.data!! as FileData
                        // These values are read fresh from data on every recomposition, not copied
                        // into remembered state. Edits elsewhere in the dialog never reach them.
                        ReadOnlyField("File Name", data.fileName)
                        ReadOnlyField("File Type", data.fileType)
                        ReadOnlyField("Notes", data.notes)
                        // The hint uses the theme's onSurfaceVariant color and bodySmall style. It
                        // reads as secondary text under the file fields, not as a field.
                        Text(
                            text = "File content cannot be edited in this view.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onEdit(item) }
            ) {
                // Edit calls onEdit with the same item instance the dialog received and does not
                // change isEditing or close the dialog. Any follow-up, such as opening another
                // editor or dismissing, is up to the caller.
                Text("Edit")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss
            ) {
                // Close calls the same onDismiss as onDismissRequest, so the button, a back press
                // and a tap outside all reach the caller in the same way.
                Text("Close")
            }
        }
    )
}
