/*
 * Turns a safe item's field states into a new data object for that item's type, and supplies a
 * Close button as composable content. The builder reads each state's value only at call time, so
 * its result is a snapshot that later edits do not change.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import biz.torsano.clipboard.domain.model.BankAccountData
import biz.torsano.clipboard.domain.model.CreditCardData
import biz.torsano.clipboard.domain.model.DocumentData
import biz.torsano.clipboard.domain.model.IdentityData
import biz.torsano.clipboard.domain.model.ItemType
import biz.torsano.clipboard.domain.model.PasswordData
import biz.torsano.clipboard.domain.model.SafeItem
import biz.torsano.clipboard.domain.model.SafeItemData
import biz.torsano.clipboard.domain.model.SecureNoteData

/**
 * Builds the item's data from the current field states for the item's type.
 * File items have no editable fields and keep their existing data.
 */
private fun buildEditedData(
    item: SafeItem,
    passwordUsername: MutableState<String>,
    passwordValue: MutableState<String>,
    passwordUrl: MutableState<String>,
    passwordNotes: MutableState<String>,
    noteContent: MutableState<String>,
    cardholderName: MutableState<String>,
    cardNumber: MutableState<String>,
    cardExpiryMonth: MutableState<String>,
    cardExpiryYear: MutableState<String>,
    cardCvv: MutableState<String>,
    cardNotes: MutableState<String>,
    identityFirstName: MutableState<String>,
    identityLastName: MutableState<String>,
    identityEmail: MutableState<String>,
    identityPhone: MutableState<String>,
    identityAddress: MutableState<String>,
    identityNotes: MutableState<String>,
    bankAccountName: MutableState<String>,
    bankAccountNumber: MutableState<String>,
    bankRoutingNumber: MutableState<String>,
    bankName: MutableState<String>,
    bankAccountType: MutableState<String>,
    bankNotes: MutableState<String>,
    documentContent: MutableState<String>,
    documentFileName: MutableState<String>,
    documentNotes: MutableState<String>,
): SafeItemData = when (item.type) {
    // Arguments are passed by position, so their order is tied to the data class's parameter
    // order, and only the four password states are read.
    ItemType.PASSWORD -> PasswordData(
        passwordUsername.value,
        passwordValue.value,
        passwordUrl.value,
        passwordNotes.value,
    )
    // A secure note takes only the note content, and every other state is ignored.
    ItemType.SECURE_NOTE -> SecureNoteData(noteContent.value)
    // Expiry month and year go in as raw strings with no parsing or range check here, so a value
    // such as "13" reaches the card data unchanged.
    ItemType.CREDIT_CARD -> CreditCardData(
        cardholderName.value,
        cardNumber.value,
        cardExpiryMonth.value,
        cardExpiryYear.value,
        cardCvv.value,
        cardNotes.value,
    )
    ItemType.IDENTITY -> IdentityData(
        identityFirstName.value,
        identityLastName.value,
        identityEmail.value,
        identityPhone.value,
        identityAddress.value,
        identityNotes.value,
    )
    ItemType.BANK_ACCOUNT -> BankAccountData(
        bankAccountName.value,
        bankAccountNumber.value,
        bankRoutingNumber.value,
        bankName.value,
        bankAccountType.value,
        bankNotes.value,
    )
    // Unlike file items, documents rebuild their content and file name from the edited states.
    ItemType.DOCUMENT -> DocumentData(
        documentContent.value,
        documentFileName.value,
        documentNotes.value,
    )
    // The existing data object is returned as is, so document states are ignored. The `when` has
    // no else branch, so a new item type will not compile until it is handled.
    ItemType.FILE -> item.data
}

/**
 * Dialog button that invokes [onDismiss] when clicked.
 */
private fun dismissButton(onDismiss: () -> Unit): @Composable () -> Unit = {
    TextButton(onClick = onDismiss) {
        // Each click calls onDismiss once.
        Text("Close")
    }
}
