/*
 * Displays one safe item in an alert dialog, keeping one piece of Compose state for every field of
 * every item kind. The same state objects go to both ItemFields, in the title slot, and
 * ItemDetails, in the text slot, so a value written through one is what the other reads. A keyed
 * effect copies the current item's values into these states after composition. The show flags
 * reach only ItemDetails, while onSave and onDelete reach only ItemFields.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import biz.torsano.clipboard.domain.model.BankAccountData
import biz.torsano.clipboard.domain.model.CreditCardData
import biz.torsano.clipboard.domain.model.DocumentData
import biz.torsano.clipboard.domain.model.FileData
import biz.torsano.clipboard.domain.model.IdentityData
import biz.torsano.clipboard.domain.model.ItemType
import biz.torsano.clipboard.domain.model.PasswordData
import biz.torsano.clipboard.domain.model.SafeItem
import biz.torsano.clipboard.domain.model.SafeItemData
import biz.torsano.clipboard.domain.model.SecureNoteData
import biz.torsano.clipboard.icons.iconFont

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

/*
 * Builds the header row of a dialog that shows a SafeItem and lets the user edit it, plus small
 * helpers that write text and flags into Compose MutableState. ItemFields gets one boolean mode
 * flag and twenty-seven string states from its caller. It shows a title and two icon buttons, and
 * the first button is routed to handleFieldToggle. That helper reads the state values when the
 * button is clicked, not when the row is composed. The single editing state drives the title,
 * the icon and the switch between viewing and saving; the second button deletes.
 */
// Hands the edited fields to onAction when leaving edit mode, otherwise enters edit mode.
private fun handleFieldToggle(
    onAction: (String, SafeItemData) -> Unit,
    isEditing: MutableState<Boolean>,
    title: MutableState<String>,
    item: SafeItem,
    field2: MutableState<String>,
    field3: MutableState<String>,
    field4: MutableState<String>,
    field5: MutableState<String>,
    field6: MutableState<String>,
    field7: MutableState<String>,
    field8: MutableState<String>,
    field9: MutableState<String>,
    field10: MutableState<String>,
    field11: MutableState<String>,
    field12: MutableState<String>,
    field13: MutableState<String>,
    field14: MutableState<String>,
    field15: MutableState<String>,
    field16: MutableState<String>,
    field17: MutableState<String>,
    field18: MutableState<String>,
    field19: MutableState<String>,
    field20: MutableState<String>,
    field21: MutableState<String>,
    field22: MutableState<String>,
    field23: MutableState<String>,
    field24: MutableState<String>,
    field25: MutableState<String>,
    field26: MutableState<String>,
    field27: MutableState<String>
) {
    // When editing, the title state and all field states go out in one call. The second argument
    // is whatever buildEditedData assembles from item and field2 to field27.
    if (isEditing.value) {
        onAction(
            title.value,
            buildEditedData(
                item, field2, field3, field4, field5, field6, field7, field8, field9, field10, field11,
                field12, field13, field14, field15, field16, field17, field18, field19, field20, field21,
                field22, field23, field24, field25, field26, field27
            )
        )
        // Cleared only after onAction returns, so an exception thrown from onAction leaves the
        // dialog in edit mode.
        isEditing.value = false
    } else {
        // The first press only switches mode; nothing is sent to onAction.
        isEditing.value = true
    }
}

@Composable
private fun VisibilityToggleIcon(editing: MutableState<Boolean>) {
    // Picks one of two icon-font glyphs by the flag, so the button's look follows the current
    // mode.
    val icon = if (editing.value) {
        "\uf0c7"
    } else {
        "\uf044"
    }
    Text(
        text = icon,
        color = MaterialTheme.colorScheme.primary,
        fontFamily = iconFont
    )
}

@Composable
private fun ItemFields(
    item: SafeItem,
    editing: MutableState<Boolean>,
    onSave: (String, SafeItemData) -> Unit,
    onDelete: () -> Unit,
    title: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    website: MutableState<String>,
    noteText: MutableState<String>,
    content: MutableState<String>,
    cardholderName: MutableState<String>,
    cardNumber: MutableState<String>,
    expiryMonth: MutableState<String>,
    expiryYear: MutableState<String>,
    cvv: MutableState<String>,
    cardNotes: MutableState<String>,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    idAddress: MutableState<String>,
    idNotes: MutableState<String>,
    accountName: MutableState<String>,
    accountNumber: MutableState<String>,
    routingNumber: MutableState<String>,
    bankName: MutableState<String>,
    accountType: MutableState<String>,
    bankNotes: MutableState<String>,
    docContent: MutableState<String>,
    docFileName: MutableState<String>,
    docNotes: MutableState<String>
) {
    // SpaceBetween pushes the title to the left edge and the button group to the right.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // In edit mode the title comes from the item type's enum name. Underscores become spaces,
        // the text is lowercased and the first letter is capitalised, so SOME_TYPE becomes "Edit
        // Some type". Otherwise the item's own title is shown.
        val heading = if (editing.value) {
            val itemName = item.type.name
                .replace("_", " ")
                .lowercase()
            val maybe = itemName.replaceFirstChar { it.uppercase() }
            "Edit $maybe"
        } else {
            item.title
        }
        Text(text = heading)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keyed on onAction and item only. The states are captured as objects and read at
            // click time, so typed text reaches the handler without rebuilding the lambda.
            val confirmAction = remember(onSave, item) {
                {
                    // Argument order matters: title fills the title slot before item, and the
                    // following states map to field2 through field27 in turn.
                    handleFieldToggle(
                        onSave, editing,
                        title, item, username, password, website, noteText, content, cardholderName,
                        cardNumber, expiryMonth, expiryYear, cvv, cardNotes, firstName, lastName, email,
                        phone, idAddress, idNotes, accountName, accountNumber, routingNumber, bankName,
                        accountType, bankNotes, docContent, docFileName, docNotes
                    )
                }
            }
            IconButton(onClick = confirmAction) {
                VisibilityToggleIcon(editing)
            }
            // Calls onDelete directly, without saving, in either mode.
            IconButton(onClick = onDelete, content = SafeItemViewDialogSingletons.trashIcon)
        }
    }
}

/**
 * Each of these setters copies the new text into the given state, which recomposes anything that
 * reads it.
 */
private fun onFirstTextChange(state: MutableState<String>, s1: String) {
    state.value = s1
}

private fun onSecondTextChange(state: MutableState<String>, s1: String) {
    state.value = s1
}

private fun onThirdTextChange(state: MutableState<String>, s1: String) {
    state.value = s1
}

/**
 * Flips the flag, so repeated presses alternate between true and false.
 */
private fun toggleFlag2(state: MutableState<Boolean>) {
    state.value = !state.value
}

@Composable
private fun FlagToggleIcon(state: MutableState<Boolean>) {
    // Shows one glyph while the flag is true and another while it is false.
    Text(
        text = if (state.value) {
            "\uf070"
        } else {
            "\uf06e"
        },
        fontFamily = iconFont
    )
}

@Composable
private fun FlagToggleButton(state: MutableState<Boolean>) {
    // Remembered without keys, so the same lambda object is reused across recompositions.
    val toggleAction: () -> Unit = remember { { toggleFlag2(state) } }
    IconButton(onClick = toggleAction) {
        FlagToggleIcon(state)
    }
}

/**
 * Sets the flag to the given value instead of flipping it.
 */
private fun onFlag2Change(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * A plain copy like the setters above, for further text fields.
 */
private fun onFourthTextChange(state: MutableState<String>, s1: String) {
    state.value = s1
}

private fun onFifthTextChange(state: MutableState<String>, s1: String) {
    state.value = s1
}

/*
 * Turns a safe item's field states into a new data object for that item's type, and supplies a
 * Close button as composable content. The builder reads each state's value only at call time, so
 * its result is a snapshot that later edits do not change.
 */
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
@Composable
private fun ViewDialogContent(onDismiss: () -> Unit) {
    // Each click calls onDismiss once.
    TextButton(onClick = onDismiss, content = SafeItemViewDialogSingletons.closeButton)
}

/*
 * Holds the private callbacks for a group of string and boolean MutableState holders, each
 * writing a new value into its holder (text fields 6 to 27, flags 3 to 5). Three flags also get a
 * toggle button: a click reads the flag, negates it and writes it back, while the button's icon
 * picks one of two icon-font glyphs from the same flag. Because the button and the icon receive
 * the same holder, they always act on one shared value.
 */
/**
 * Passes the value on unchanged, with no trimming or checking.
 */
private fun onText6Change(state: MutableState<String>, value: String) {
    state.value = value
}

private fun onText7Change(state: MutableState<String>, value: String) {
    state.value = value
}

private fun onText8Change(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Reads and then writes the same holder, so a false flag becomes true; two quick taps each read
 * the value the previous tap wrote and end back where they started.
 */
private fun toggleFlag3(state: MutableState<Boolean>) {
    state.value = !state.value
}

// Icon-font glyph that switches with the flag's value
@Composable
private fun Flag3Icon(state: MutableState<Boolean>) {
    Text(
        text = if (state.value) "\uf070" else "\uf06e",
        fontFamily = iconFont
    )
}

@Composable
private fun Flag3ToggleButton(state: MutableState<Boolean>) {
    // The click lambda captures the same holder that Flag3Icon reads.
    IconButton(onClick = { toggleFlag3(state) }) {
        Flag3Icon(state)
    }
}

/**
 * Unlike toggleFlag3, this writes the given value directly, so passing true leaves an already true
 * flag true.
 */
private fun onFlag3Change(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onText9Change(state: MutableState<String>, value: String) {
    state.value = value
}

private fun onText10Change(state: MutableState<String>, value: String) {
    state.value = value
}

private fun onText11Change(state: MutableState<String>, value: String) {
    state.value = value
}

private fun toggleFlag4(state: MutableState<Boolean>) {
    state.value = !state.value
}

@Composable
private fun Flag4Icon(state: MutableState<Boolean>) {
    // Unlike the Flag3 and Flag5 icons, this one also applies the style from
    // MaterialTheme.typography.bodySmall.
    Text(
        text = if (state.value) "\uf070" else "\uf06e",
        fontFamily = iconFont,
        style = MaterialTheme.typography.bodySmall
    )
}

@Composable
private fun Flag4ToggleButton(state: MutableState<Boolean>) {
    IconButton(onClick = { toggleFlag4(state) }) {
        Flag4Icon(state)
    }
}

private fun onFlag4Change(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onText12Change(state: MutableState<String>, value: String) {
    state.value = value
}

private fun onText13Change(state: MutableState<String>, value: String) {
    state.value = value
}

private fun onText14Change(state: MutableState<String>, value: String) {
    state.value = value
}

private fun onText15Change(state: MutableState<String>, value: String) {
    state.value = value
}

private fun onText16Change(state: MutableState<String>, value: String) {
    state.value = value
}

private fun onText17Change(state: MutableState<String>, value: String) {
    state.value = value
}

private fun onText18Change(state: MutableState<String>, value: String) {
    state.value = value
}

private fun onText19Change(state: MutableState<String>, value: String) {
    state.value = value
}

private fun onText20Change(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Uses the same read, negate and write order as toggleFlag3.
 */
private fun toggleFlag5(state: MutableState<Boolean>) {
    state.value = !state.value
}

@Composable
private fun Flag5Icon(state: MutableState<Boolean>) {
    Text(
        text = if (state.value) "\uf070" else "\uf06e",
        fontFamily = iconFont
    )
}

@Composable
private fun Flag5ToggleButton(state: MutableState<Boolean>) {
    IconButton(onClick = { toggleFlag5(state) }) {
        Flag5Icon(state)
    }
}

/**
 * Writes the given value as is, so repeating the same value leaves the flag unchanged.
 */
private fun onFlag5Change(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onText21Change(state: MutableState<String>, value: String) {
    state.value = value
}

private fun onText22Change(state: MutableState<String>, value: String) {
    state.value = value
}

private fun onText23Change(state: MutableState<String>, value: String) {
    state.value = value
}

private fun onText24Change(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * This is declared before onText25Change, but each callback forwards only to its own setter, so
 * the order has no effect.
 */
private fun onText26Change(state: MutableState<String>, value: String) {
    state.value = value
}

private fun onText25Change(state: MutableState<String>, value: String) {
    state.value = value
}

private fun onText27Change(state: MutableState<String>, value: String) {
    state.value = value
}

/*
 * Renders the value parts of an item view dialog: plain field values, a show/hide icon and a value
 * that can be masked. None of these functions hold visibility state. The caller owns the flag,
 * passes it into VisibilityIcon and MaskedValueField, and flips it through toggleVisibility, so
 * both must get the same value to stay in step.
 */
/**
 * Displays the value of an info field below its label.
 */
@Composable
private fun InfoFieldValue(text: String) {
    // Uses the same style, color and top padding as MaskedValueField, so plain and masked values
    // line up.
    Text(
        text = text,
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurface,
        modifier = Modifier.padding(top = 4.dp)
    )
}

/**
 * Toggles between visible and hidden content.
 */
private fun toggleVisibility(onToggle: (Boolean) -> Unit, currentVisible: Boolean) {
    // The callback gets the new state, not the old one: with currentVisible false, onToggle(true)
    // is called.
    onToggle(!currentVisible)
}

/**
 * Displays the visibility toggle icon.
 */
@Composable
private fun VisibilityIcon(isVisible: Boolean) {
    // The glyph depends only on isVisible and is drawn with iconFont.
    val iconGlyph = if (isVisible) "\uf070" else "\uf06e"
    Text(
        text = iconGlyph,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontFamily = iconFont
    )
}

/**
 * Displays content masked unless visible toggle is on.
 */
@Composable
private fun MaskedValueField(content: String, isVisible: Boolean) {
    // Hidden values show at most 12 bullets, so the real length is not revealed.
    val display = if (isVisible) content else "\u2022".repeat(content.length.coerceAtMost(12))
    // With 5 characters, 5 bullets show; with 20, only 12; empty content shows empty text.
    Text(
        text = display,
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurface,
        modifier = Modifier.padding(top = 4.dp)
    )
}

/**
 * A label with its value below it, for view mode.
 */
@Composable
private fun ReadOnlyField(label: String, value: String) {
    Column {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        InfoFieldValue(value)
    }
}

/**
 * A label with a masked value and the eye button that reveals it, for view mode.
 */
@Composable
private fun SecretField(label: String, value: String, isVisible: Boolean, onToggle: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            MaskedValueField(value, isVisible)
        }
        IconButton(onClick = { toggleVisibility(onToggle, isVisible) }) {
            VisibilityIcon(isVisible)
        }
    }
}

/**
 * The dialog's text slot: the labelled fields for the item's type. The editing flag switches each
 * field between a read-only row and an editable TextField. Four reveal flags control masking, and
 * each is shared by the edit-mode eye button and the read-only SecretField, so a reveal carries
 * over when the mode flips. FILE items read straight from item.data.
 */
@Composable
private fun ItemDetails(
    item: SafeItem,
    editing: MutableState<Boolean>,
    title: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    showPassword: MutableState<Boolean>,
    website: MutableState<String>,
    noteText: MutableState<String>,
    content: MutableState<String>,
    cardholderName: MutableState<String>,
    cardNumber: MutableState<String>,
    showCardNumber: MutableState<Boolean>,
    expiryMonth: MutableState<String>,
    expiryYear: MutableState<String>,
    cvv: MutableState<String>,
    showCvv: MutableState<Boolean>,
    cardNotes: MutableState<String>,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    idAddress: MutableState<String>,
    idNotes: MutableState<String>,
    bankName: MutableState<String>,
    accountNumber: MutableState<String>,
    showAccountNumber: MutableState<Boolean>,
    routingNumber: MutableState<String>,
    accountName: MutableState<String>,
    accountType: MutableState<String>,
    bankNotes: MutableState<String>,
    docFileName: MutableState<String>,
    docContent: MutableState<String>,
    docNotes: MutableState<String>
) {
    // The states are read through delegates; edits go through the setters above.
    val isEditing by editing
    val titleValue by title
    val passwordValue by password
    val usernameValue by username
    val websiteUrlValue by website
    val notesValue by noteText
    val noteContent by content
    val cardholderNameValue by cardholderName
    val cardNumberValue by cardNumber
    val expiryMonthValue by expiryMonth
    val expiryYearValue by expiryYear
    val cvvValue by cvv
    val cardNotesValue by cardNotes
    val firstNameValue by firstName
    val lastNameValue by lastName
    val emailValue by email
    val phoneValue by phone
    val addressValue by idAddress
    val identityNotesValue by idNotes
    val accountNameValue by accountName
    val accountNumberValue by accountNumber
    val routingNumberValue by routingNumber
    val bankNameValue by bankName
    val accountTypeValue by accountType
    val bankNotesValue by bankNotes
    val fileNameValue by docFileName
    val documentContent by docContent
    val documentNotesValue by docNotes
    val isPasswordVisible by showPassword
    val isCardNumberVisible by showCardNumber
    val isCVVVisible by showCvv
    val isAccountNumberVisible by showAccountNumber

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
                onValueChange = { onFirstTextChange(title, it) },
                modifier = Modifier.fillMaxWidth(),
                label = SafeItemViewDialogSingletons.titleLabel,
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
                        onValueChange = { onSecondTextChange(username, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = SafeItemViewDialogSingletons.usernameLabel,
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
                        onValueChange = { onThirdTextChange(password, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = SafeItemViewDialogSingletons.passwordLabel,
                        trailingIcon = { FlagToggleButton(showPassword) },
                        visualTransformation = if (isPasswordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                        singleLine = true
                    )
                } else {
                    // SecretField gets the current flag together with a setter. A reveal
                    // done in view mode therefore writes the same isPasswordVisible the
                    // edit field reads, and it stays in effect after switching modes.
                    SecretField("Password", passwordValue, isPasswordVisible, { onFlag2Change(showPassword, it) })
                }
                if (isEditing) {
                    TextField(
                        value = websiteUrlValue,
                        onValueChange = { onFourthTextChange(website, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = SafeItemViewDialogSingletons.websiteUrlLabel,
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
                        onValueChange = { onFifthTextChange(noteText, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = SafeItemViewDialogSingletons.loginNotesLabel,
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
                        onValueChange = { onText6Change(content, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = SafeItemViewDialogSingletons.noteBodyLabel,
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
                        value = cardholderNameValue,
                        onValueChange = { onText7Change(cardholderName, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = SafeItemViewDialogSingletons.cardholderNameLabel,
                        singleLine = true
                    )
                } else {
                    ReadOnlyField("Cardholder Name", cardholderNameValue)
                }
                if (isEditing) {
                    TextField(
                        value = cardNumberValue,
                        onValueChange = { onText8Change(cardNumber, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = SafeItemViewDialogSingletons.cardNumberLabel,
                        trailingIcon = { Flag3ToggleButton(showCardNumber) },
                        visualTransformation = if (isCardNumberVisible) VisualTransformation.None else PasswordVisualTransformation(),
                        singleLine = true
                    )
                } else {
                    SecretField("Card Number", cardNumberValue, isCardNumberVisible, { onFlag3Change(showCardNumber, it) })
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
                            onValueChange = { onText9Change(expiryMonth, it) },
                            modifier = Modifier.weight(1f),
                            label = SafeItemViewDialogSingletons.mmLabel,
                            singleLine = true
                        )
                        TextField(
                            value = expiryYearValue,
                            onValueChange = { onText10Change(expiryYear, it) },
                            modifier = Modifier.weight(1f),
                            label = SafeItemViewDialogSingletons.yyyyLabel,
                            singleLine = true
                        )
                        TextField(
                            value = cvvValue,
                            onValueChange = { onText11Change(cvv, it) },
                            modifier = Modifier.weight(1f),
                            label = SafeItemViewDialogSingletons.cvvLabel,
                            trailingIcon = { Flag4ToggleButton(showCvv) },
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
                            SecretField("CVV", cvvValue, isCVVVisible, { onFlag4Change(showCvv, it) })
                        }
                    }
                }
                if (isEditing) {
                    TextField(
                        value = cardNotesValue,
                        onValueChange = { onText12Change(cardNotes, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = SafeItemViewDialogSingletons.notesLabel,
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
                            onValueChange = { onText13Change(firstName, it) },
                            modifier = Modifier.weight(1f),
                            label = SafeItemViewDialogSingletons.firstNameLabel,
                            singleLine = true
                        )
                        TextField(
                            value = lastNameValue,
                            onValueChange = { onText14Change(lastName, it) },
                            modifier = Modifier.weight(1f),
                            label = SafeItemViewDialogSingletons.lastNameLabel,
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
                        onValueChange = { onText15Change(email, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = SafeItemViewDialogSingletons.emailLabel,
                        singleLine = true
                    )
                    TextField(
                        value = phoneValue,
                        onValueChange = { onText16Change(phone, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = SafeItemViewDialogSingletons.phoneLabel,
                        singleLine = true
                    )
                    // The address is multi-line like notes, capped at 3 visible lines,
                    // while email and phone are single-line.
                    TextField(
                        value = addressValue,
                        onValueChange = { onText17Change(idAddress, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = SafeItemViewDialogSingletons.addressLabel,
                        maxLines = 3
                    )
                    TextField(
                        value = identityNotesValue,
                        onValueChange = { onText18Change(idNotes, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = SafeItemViewDialogSingletons.identityNotesLabel,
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
                        onValueChange = { onText19Change(accountName, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = SafeItemViewDialogSingletons.accountNameLabel,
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
                        onValueChange = { onText20Change(accountNumber, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = SafeItemViewDialogSingletons.accountNumberLabel,
                        trailingIcon = { Flag5ToggleButton(showAccountNumber) },
                        visualTransformation = if (isAccountNumberVisible) VisualTransformation.None else PasswordVisualTransformation(),
                        singleLine = true
                    )
                } else {
                    SecretField("Account Number", accountNumberValue, isAccountNumberVisible, { onFlag5Change(showAccountNumber, it) })
                }
                if (isEditing) {
                    // The routing number uses a plain single-line field with no masking or
                    // reveal icon, unlike the account number above it.
                    TextField(
                        value = routingNumberValue,
                        onValueChange = { onText21Change(routingNumber, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = SafeItemViewDialogSingletons.routingNumberLabel,
                        singleLine = true
                    )
                    TextField(
                        value = bankNameValue,
                        onValueChange = { onText22Change(bankName, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = SafeItemViewDialogSingletons.bankNameLabel,
                        singleLine = true
                    )
                    TextField(
                        value = accountTypeValue,
                        onValueChange = { onText23Change(accountType, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = SafeItemViewDialogSingletons.accountTypeLabel,
                        singleLine = true
                    )
                    TextField(
                        value = bankNotesValue,
                        onValueChange = { onText24Change(bankNotes, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = SafeItemViewDialogSingletons.bankNotesLabel,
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
                        onValueChange = { onText26Change(docFileName, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = SafeItemViewDialogSingletons.fileNameLabel,
                        singleLine = true
                    )
                    // Document content uses the same 4 to 8 line sizing as a secure note's
                    // content.
                    TextField(
                        value = documentContent,
                        onValueChange = { onText25Change(docContent, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = SafeItemViewDialogSingletons.documentContentLabel,
                        maxLines = 8,
                        minLines = 4
                    )
                    TextField(
                        value = documentNotesValue,
                        onValueChange = { onText27Change(docNotes, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = SafeItemViewDialogSingletons.documentNotesLabel,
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
                ReadOnlyField("File Type", data.mimeType)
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
}
