/*
 * Displays one safe item in an alert dialog, keeping one piece of Compose state for every field of
 * every item kind. The same state objects go to both ItemFields, in the title slot, and
 * ItemDetails, in the text slot, so a value written through one is what the other reads. A keyed
 * effect copies the current item's values into these states after composition. The show flags
 * reach only ItemDetails, while onSave and onDelete reach only ItemFields.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import biz.torsano.clipboard.domain.model.BankAccountData
import biz.torsano.clipboard.domain.model.CreditCardData
import biz.torsano.clipboard.domain.model.DocumentData
import biz.torsano.clipboard.domain.model.FileData
import biz.torsano.clipboard.domain.model.IdentityData
import biz.torsano.clipboard.domain.model.PasswordData
import biz.torsano.clipboard.domain.model.SafeItem
import biz.torsano.clipboard.domain.model.SafeItemData
import biz.torsano.clipboard.domain.model.SecureNoteData

// Dialog that shows a safe item. The item's fields are copied into editable state,
// which is refilled from the item's data kind whenever the item changes.
@Composable
fun SafeItemViewDialog(
    item: SafeItem,
    onSave: (String, SafeItemData) -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit
) {
    // Starts false and is shared by ItemFields and ItemDetails; remember has no key, so the flag
    // survives recompositions and is not reset when a different item arrives, because the effect
    // below never writes it.
    val editing = remember { mutableStateOf(false) }
    // Seeded from the first item only, since an unkeyed remember keeps its first value; later
    // items reach this state through the effect, which rewrites it before any other field.
    val title = remember { mutableStateOf(item.title) }
    // Every field below starts empty, so the very first frame shows blank values until the effect
    // has run after composition.
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val website = remember { mutableStateOf("") }
    val noteText = remember { mutableStateOf("") }
    val content = remember { mutableStateOf("") }
    val cardholderName = remember { mutableStateOf("") }
    val cardNumber = remember { mutableStateOf("") }
    val expiryMonth = remember { mutableStateOf("") }
    val expiryYear = remember { mutableStateOf("") }
    val cvv = remember { mutableStateOf("") }
    val cardNotes = remember { mutableStateOf("") }
    val firstName = remember { mutableStateOf("") }
    val lastName = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val idAddress = remember { mutableStateOf("") }
    val idNotes = remember { mutableStateOf("") }
    val bankName = remember { mutableStateOf("") }
    val accountNumber = remember { mutableStateOf("") }
    val routingNumber = remember { mutableStateOf("") }
    val accountName = remember { mutableStateOf("") }
    val accountType = remember { mutableStateOf("") }
    val bankNotes = remember { mutableStateOf("") }
    // Document and file items share the file name and notes fields.
    val docContent = remember { mutableStateOf("") }
    val docFileName = remember { mutableStateOf("") }
    val docNotes = remember { mutableStateOf("") }
    // These visibility flags are never touched by the effect, so a value shown for one item stays
    // shown if the dialog is handed another item.
    val showPassword = remember { mutableStateOf(false) }
    val showCardNumber = remember { mutableStateOf(false) }
    val showCvv = remember { mutableStateOf(false) }
    val showAccountNumber = remember { mutableStateOf(false) }

    // Keyed on item, so it runs once after the first composition and again whenever an item that
    // is not equal to the previous one is passed in, cancelling any earlier run.
    LaunchedEffect(item) {
        title.value = item.title
        // Only the states belonging to the matched kind are written; fields of other kinds keep
        // whatever they held, and a data type outside these branches changes nothing beyond the
        // title.
        when (val data = item.data) {
            is PasswordData -> {
                // PasswordData's url lands in the website state and its notes in noteText.
                username.value = data.username
                password.value = data.password
                website.value = data.url
                noteText.value = data.notes
            }
            is SecureNoteData -> {
                content.value = data.content
            }
            is CreditCardData -> {
                // Expiry month and year are copied as strings with no parsing or range check.
                cardholderName.value = data.cardholderName
                cardNumber.value = data.cardNumber
                expiryMonth.value = data.expiryMonth
                expiryYear.value = data.expiryYear
                cvv.value = data.cvv
                cardNotes.value = data.notes
            }
            is IdentityData -> {
                firstName.value = data.firstName
                lastName.value = data.lastName
                email.value = data.email
                phone.value = data.phone
                idAddress.value = data.address
                idNotes.value = data.notes
            }
            is BankAccountData -> {
                // Each assignment targets its own state, so the order here has no effect on the
                // result.
                accountName.value = data.accountName
                accountNumber.value = data.accountNumber
                routingNumber.value = data.routingNumber
                bankName.value = data.bankName
                accountType.value = data.accountType
                bankNotes.value = data.notes
            }
            is DocumentData -> {
                // DocumentData fills all three document states.
                docContent.value = data.content
                docFileName.value = data.fileName
                docNotes.value = data.notes
            }
            is FileData -> {
                // FileData writes no docContent, so that state keeps the value left by an earlier
                // DocumentData item, or stays empty if there was none.
                docFileName.value = data.fileName
                docNotes.value = data.notes
            }
        }
    }

    // Both the dismiss request and the confirm slot receive onDismiss, so either path closes the
    // dialog through the same callback. Saving and deleting are reachable only through ItemFields.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { ViewDialogContent(onDismiss) },
        title = {
            ItemFields(
                item = item,
                editing = editing,
                onSave = onSave,
                onDelete = onDelete,
                title = title,
                username = username,
                password = password,
                website = website,
                noteText = noteText,
                content = content,
                cardholderName = cardholderName,
                cardNumber = cardNumber,
                expiryMonth = expiryMonth,
                expiryYear = expiryYear,
                cvv = cvv,
                cardNotes = cardNotes,
                firstName = firstName,
                lastName = lastName,
                email = email,
                phone = phone,
                idAddress = idAddress,
                idNotes = idNotes,
                bankName = bankName,
                accountNumber = accountNumber,
                routingNumber = routingNumber,
                accountName = accountName,
                accountType = accountType,
                bankNotes = bankNotes,
                docContent = docContent,
                docFileName = docFileName,
                docNotes = docNotes
            )
        },
        text = {
            ItemDetails(
                item = item,
                editing = editing,
                title = title,
                username = username,
                password = password,
                showPassword = showPassword,
                website = website,
                noteText = noteText,
                content = content,
                cardholderName = cardholderName,
                cardNumber = cardNumber,
                showCardNumber = showCardNumber,
                expiryMonth = expiryMonth,
                expiryYear = expiryYear,
                cvv = cvv,
                showCvv = showCvv,
                cardNotes = cardNotes,
                firstName = firstName,
                lastName = lastName,
                email = email,
                phone = phone,
                idAddress = idAddress,
                idNotes = idNotes,
                bankName = bankName,
                accountNumber = accountNumber,
                showAccountNumber = showAccountNumber,
                routingNumber = routingNumber,
                accountName = accountName,
                accountType = accountType,
                bankNotes = bankNotes,
                docFileName = docFileName,
                docContent = docContent,
                docNotes = docNotes
            )
        }
    )
}
