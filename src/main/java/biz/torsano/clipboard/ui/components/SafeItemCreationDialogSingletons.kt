/*
 * Holds the fixed titles, labels and button texts of the safe item creation dialog as composable
 * lambdas, created once when the object is first used. Callers pass these properties into slot
 * parameters, so each recomposition gets the same lambda instances rather than new ones. Every
 * lambda only emits one Text and reads no state or arguments.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas for the safe item creation dialog.
// Organized by category: Buttons, Title, Labels
object SafeItemCreationDialogSingletons {
    
    // Buttons
    val createItemButtonLambda: @Composable (RowScope) -> Unit = { Text("Create Item") }
    /**
     * The RowScope argument is ignored. The (RowScope) -> Unit type still lets both button lambdas
     * go where a RowScope.() -> Unit content slot is expected.
     */
    val cancelButtonLambda: @Composable (RowScope) -> Unit = { Text("Cancel") }
    
    // Dialog title
    val addSafeItemTitleLambda: @Composable () -> Unit = { Text("Add Safe Item") }
    
    // Generic field labels
    val titleLabelLambda: @Composable () -> Unit = { Text("Title") }
    val myItemLabelLambda: @Composable () -> Unit = { Text("My Item") }
    val typeLabelLambda: @Composable () -> Unit = { Text("Type") }
    
    // Login item labels
    val usernameEmailLabelLambda: @Composable () -> Unit = { Text("Username/Email") }
    val passwordLabelLambda: @Composable () -> Unit = { Text("Password") }
    val websiteUrlLabelLambda: @Composable () -> Unit = { Text("Website URL (Optional)") }
    /**
     * Four properties (this one and those for cards, identities and bank accounts) render the same
     * "Notes (Optional)" text, one per category, so a change to the wording must be made in each.
     */
    val notesOptionalLabelLambda: @Composable () -> Unit = { Text("Notes (Optional)") }
    
    // Secure note labels
    val noteContentLabelLambda: @Composable () -> Unit = { Text("Note Content") }
    
    // Credit card labels
    val cardholderNameLabelLambda: @Composable () -> Unit = { Text("Cardholder Name") }
    val cardNumberLabelLambda: @Composable () -> Unit = { Text("Card Number") }
    /**
     * MM and YYYY only name the expected two-digit month and four-digit year in the label; nothing
     * in this object checks the entered values.
     */
    val mmLabelLambda: @Composable () -> Unit = { Text("MM") }
    val yyyyLabelLambda: @Composable () -> Unit = { Text("YYYY") }
    val cvvLabelLambda: @Composable () -> Unit = { Text("CVV") }
    val notesOptionalTextLambda: @Composable () -> Unit = { Text("Notes (Optional)") }
    
    // Identity labels
    val firstNameLabelLambda: @Composable () -> Unit = { Text("First Name") }
    val lastNameLabelLambda: @Composable () -> Unit = { Text("Last Name") }
    val emailLabelLambda: @Composable () -> Unit = { Text("Email") }
    val phoneLabelLambda: @Composable () -> Unit = { Text("Phone") }
    val addressLabelLambda: @Composable () -> Unit = { Text("Address") }
    val notesOptionalFieldLambda: @Composable () -> Unit = { Text("Notes (Optional)") }
    
    // Bank account labels
    val accountNameLabelLambda: @Composable () -> Unit = { Text("Account Name") }
    val accountNumberLabelLambda: @Composable () -> Unit = { Text("Account Number") }
    val routingNumberLabelLambda: @Composable () -> Unit = { Text("Routing Number") }
    val bankNameLabelLambda: @Composable () -> Unit = { Text("Bank Name") }
    /**
     * The examples are part of this fixed label string; no list of choices is built from them
     * here.
     */
    val accountTypeLabelLambda: @Composable () -> Unit = { Text("Account Type (e.g., Checking, Savings)") }
    val notesOptionalAccountLambda: @Composable () -> Unit = { Text("Notes (Optional)") }
    
    // Document labels
    val fileNameOptionalLabelLambda: @Composable () -> Unit = { Text("File Name (Optional)") }
    /**
     * Like the other labels, this text only names the field and holds no content of its own.
     */
    val documentContentLabelLambda: @Composable () -> Unit = { Text("Document Content") }
    val notesOptionalDocumentLambda: @Composable () -> Unit = { Text("Notes (Optional)") }
}
