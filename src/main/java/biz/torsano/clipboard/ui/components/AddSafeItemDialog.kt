/*
 * Shows a dialog that collects a new safe item's title, type and that type's fields, then hands
 * them to onCreate. One list of six text states backs every type's fields. Each type gives each
 * slot its own meaning by index. Choosing another type clears all six slots. On confirm, all six
 * values go to buildNewItemData, which reads only the slots the chosen type uses and builds the
 * matching data object.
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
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
import biz.torsano.clipboard.domain.model.BankAccountData
import biz.torsano.clipboard.domain.model.CreditCardData
import biz.torsano.clipboard.domain.model.DocumentData
import biz.torsano.clipboard.domain.model.IdentityData
import biz.torsano.clipboard.domain.model.ItemType
import biz.torsano.clipboard.domain.model.PasswordData
import biz.torsano.clipboard.domain.model.SafeItemData
import biz.torsano.clipboard.domain.model.SecureNoteData

/** The item types a user can add; FILE items have no fields to type in. */
private val addableTypes = listOf(
    ItemType.PASSWORD, ItemType.SECURE_NOTE, ItemType.CREDIT_CARD,
    ItemType.IDENTITY, ItemType.BANK_ACCOUNT, ItemType.DOCUMENT
)

/**
 * Asks for a new safe item: its title, its type and that type's fields. onCreate gets the title,
 * the type and the item's data; Create Item stays disabled while the title is blank.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddSafeItemDialog(
    onCreate: (String, ItemType, SafeItemData) -> Unit,
    onDismiss: () -> Unit
) {
    // Holds the raw title as typed. It is trimmed only when it is passed to onCreate, so leading
    // and trailing spaces never reach the caller.
    var title by remember { mutableStateOf("") }
    // Starts on PASSWORD, the first chip in addableTypes, so the password fields show on first
    // open.
    var type by remember { mutableStateOf(ItemType.PASSWORD) }
    // One state per field; only the fields of the chosen type are read on create.
    val f = remember { List(6) { mutableStateOf("") } }

    // Binds one OutlinedTextField to slot f[index]. The index has to match the position
    // buildNewItemData reads for the current type; for example, slot 1 is the password for
    // PASSWORD but the card number for CREDIT_CARD. Passing secret masks the typed characters with
    // PasswordVisualTransformation, and singleLine = false lets notes and addresses span lines.
    @Composable
    fun field(index: Int, label: @Composable () -> Unit, secret: Boolean = false, singleLine: Boolean = true) {
        OutlinedTextField(
            value = f[index].value,
            onValueChange = { f[index].value = it },
            label = label,
            visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
            singleLine = singleLine,
            modifier = Modifier.fillMaxWidth()
        )
    }

    // All state here is remembered inside this composable. When the caller removes the dialog
    // after onDismiss or onCreate, the state is dropped, and the next open starts blank.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = SafeItemCreationDialogSingletons.addSafeItemTitleLambda,
        text = {
            Column(
                modifier = Modifier.width(460.dp).heightIn(max = 600.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Drives the Create Item button: the button is enabled only while this value holds
                // a non-blank character, so a title of only spaces keeps it disabled.
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = SafeItemCreationDialogSingletons.titleLabelLambda,
                    placeholder = SafeItemCreationDialogSingletons.myItemLabelLambda,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // Invokes a shared composable lambda directly to draw the type heading above the
                // chips.
                SafeItemCreationDialogSingletons.typeLabelLambda()
                // Splits the six addable types into rows of three. That gives two rows: password,
                // secure note and credit card, then identity, bank account and document.
                addableTypes.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The chip label is built from the enum name: underscores become spaces,
                        // the text is lower-cased and the first letter is capitalised, so
                        // BANK_ACCOUNT shows as "Bank account".
                        row.forEach { t ->
                            FilterChip(
                                selected = type == t,
                                onClick = {
                                    if (type != t) {
                                        // Only a real change of type gets here. Tapping the chip
                                        // that is already selected keeps what was typed.
                                        type = t
                                        // Clears every slot because the slots mean different
                                        // things per type. Without this, a password typed in slot
                                        // 1 would show up as the card number after switching to
                                        // CREDIT_CARD.
                                        f.forEach { it.value = "" }
                                    }
                                },
                                label = {
                                    Text(t.name.replace("_", " ").lowercase().replaceFirstChar { it.uppercase() })
                                }
                            )
                        }
                    }
                }
                // Shows only the slots the chosen type uses. The order of the field calls below
                // must stay in step with the indices in buildNewItemData.
                when (type) {
                    // Uses slots 0 to 3; slots 4 and 5 stay empty and are ignored on create.
                    ItemType.PASSWORD -> {
                        field(0, SafeItemCreationDialogSingletons.usernameEmailLabelLambda)
                        field(1, SafeItemCreationDialogSingletons.passwordLabelLambda, secret = true)
                        field(2, SafeItemCreationDialogSingletons.websiteUrlLabelLambda)
                        // Notes use singleLine = false, so the value can hold line breaks and is
                        // stored as typed.
                        field(3, SafeItemCreationDialogSingletons.notesOptionalLabelLambda, singleLine = false)
                    }
                    // Uses only slot 0, as a multi-line field.
                    ItemType.SECURE_NOTE -> {
                        field(0, SafeItemCreationDialogSingletons.noteContentLabelLambda, singleLine = false)
                    }
                    // Uses all six slots. Only the card number and the CVV are masked.
                    ItemType.CREDIT_CARD -> {
                        field(0, SafeItemCreationDialogSingletons.cardholderNameLabelLambda)
                        field(1, SafeItemCreationDialogSingletons.cardNumberLabelLambda, secret = true)
                        // Month and year are plain strings with no format check, so whatever is
                        // typed in MM and YYYY is stored as it stands.
                        field(2, SafeItemCreationDialogSingletons.mmLabelLambda)
                        field(3, SafeItemCreationDialogSingletons.yyyyLabelLambda)
                        field(4, SafeItemCreationDialogSingletons.cvvLabelLambda, secret = true)
                        field(5, SafeItemCreationDialogSingletons.notesOptionalTextLambda, singleLine = false)
                    }
                    // Uses all six slots. Only the address and the notes are multi-line.
                    ItemType.IDENTITY -> {
                        field(0, SafeItemCreationDialogSingletons.firstNameLabelLambda)
                        field(1, SafeItemCreationDialogSingletons.lastNameLabelLambda)
                        field(2, SafeItemCreationDialogSingletons.emailLabelLambda)
                        field(3, SafeItemCreationDialogSingletons.phoneLabelLambda)
                        field(4, SafeItemCreationDialogSingletons.addressLabelLambda, singleLine = false)
                        field(5, SafeItemCreationDialogSingletons.notesOptionalFieldLambda, singleLine = false)
                    }
                    // Uses all six slots. Only the account number is masked; the routing number
                    // stays visible.
                    ItemType.BANK_ACCOUNT -> {
                        field(0, SafeItemCreationDialogSingletons.accountNameLabelLambda)
                        field(1, SafeItemCreationDialogSingletons.accountNumberLabelLambda, secret = true)
                        field(2, SafeItemCreationDialogSingletons.routingNumberLabelLambda)
                        field(3, SafeItemCreationDialogSingletons.bankNameLabelLambda)
                        field(4, SafeItemCreationDialogSingletons.accountTypeLabelLambda)
                        field(5, SafeItemCreationDialogSingletons.notesOptionalAccountLambda, singleLine = false)
                    }
                    // Uses slots 0 to 2. The content is multi-line and unmasked.
                    ItemType.DOCUMENT -> {
                        field(0, SafeItemCreationDialogSingletons.fileNameOptionalLabelLambda)
                        field(1, SafeItemCreationDialogSingletons.documentContentLabelLambda, singleLine = false)
                        field(2, SafeItemCreationDialogSingletons.notesOptionalDocumentLambda, singleLine = false)
                    }
                    // Draws nothing. FILE is left out of addableTypes, so no chip can select it.
                    ItemType.FILE -> Unit
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onCreate(title.trim(), type, buildNewItemData(type, f.map { it.value })) },
                enabled = title.isNotBlank(),
                content = SafeItemCreationDialogSingletons.createItemButtonLambda
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = SafeItemCreationDialogSingletons.cancelButtonLambda)
        }
    )
}

/**
 * The data object for a new item of [type] from the dialog's field values, in the order the
 * dialog shows them.
 */
internal fun buildNewItemData(type: ItemType, v: List<String>): SafeItemData = when (type) {
    // Each branch reads fixed positions from v, so v needs at least as many entries as the highest
    // index read plus one; the dialog always passes six. None of the values are trimmed.
    ItemType.PASSWORD -> PasswordData(username = v[0], password = v[1], url = v[2], notes = v[3])
    ItemType.SECURE_NOTE -> SecureNoteData(content = v[0])
    // Reads all six positions, 0 to 5; a shorter list throws IndexOutOfBoundsException.
    ItemType.CREDIT_CARD -> CreditCardData(
        cardholderName = v[0], cardNumber = v[1], expiryMonth = v[2], expiryYear = v[3], cvv = v[4], notes = v[5]
    )
    ItemType.IDENTITY -> IdentityData(
        firstName = v[0], lastName = v[1], email = v[2], phone = v[3], address = v[4], notes = v[5]
    )
    ItemType.BANK_ACCOUNT -> BankAccountData(
        accountName = v[0], accountNumber = v[1], routingNumber = v[2], bankName = v[3], accountType = v[4], notes = v[5]
    )
    ItemType.DOCUMENT -> DocumentData(fileName = v[0], content = v[1], notes = v[2])
    // Throws IllegalStateException through error(), so a FILE type must never reach this function.
    ItemType.FILE -> error("File items are not added through this dialog")
}
