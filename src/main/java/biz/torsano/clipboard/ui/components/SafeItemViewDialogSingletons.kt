/*
 * Holds reusable composable slot content for an item view dialog: a close-button text, an icon
 * glyph and field labels. Because each value is a property of an object, each lambda is created
 * once when the object is first initialized. Every read then returns that same instance, so
 * callers pass an unchanged reference into composables on every recomposition.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import biz.torsano.clipboard.icons.iconFont

internal object SafeItemViewDialogSingletons {
    /**
     * Receiver type RowScope must match the slot the close button is passed to, unlike the plain lambdas
     * below.
     */
    val closeButton: @Composable (RowScope.() -> Unit) =
        { Text("Close") }

    /**
     * The glyph string only has its intended look when drawn with iconFont; another font family
     * would draw whatever that font maps to the code point. The color is read from the current
     * MaterialTheme's error role, so it follows theme changes.
     */
    val trashIcon: @Composable () -> Unit =
        { Text("\uF1F8", color = MaterialTheme.colorScheme.error, fontFamily = iconFont) }

    val titleLabel: @Composable () -> Unit =
        { Text("Title") }

    val usernameLabel: @Composable () -> Unit =
        { Text("Username/Email") }

    val passwordLabel: @Composable () -> Unit =
        { Text("Password") }

    val websiteUrlLabel: @Composable () -> Unit =
        { Text("Website URL") }

    val notesLabel: @Composable () -> Unit =
        { Text("Notes") }

    val noteBodyLabel: @Composable () -> Unit =
        { Text("Note Content") }

    val cardholderNameLabel: @Composable () -> Unit =
        { Text("Cardholder Name") }

    val cardNumberLabel: @Composable () -> Unit =
        { Text("Card Number") }

    val mmLabel: @Composable () -> Unit =
        { Text("MM") }

    val yyyyLabel: @Composable () -> Unit =
        { Text("YYYY") }

    val cvvLabel: @Composable () -> Unit =
        { Text("CVV") }

    val loginNotesLabel: @Composable () -> Unit =
        { Text("Notes") }

    val firstNameLabel: @Composable () -> Unit =
        { Text("First Name") }

    val lastNameLabel: @Composable () -> Unit =
        { Text("Last Name") }

    val emailLabel: @Composable () -> Unit =
        { Text("Email") }

    val phoneLabel: @Composable () -> Unit =
        { Text("Phone") }

    val addressLabel: @Composable () -> Unit =
        { Text("Address") }

    val identityNotesLabel: @Composable () -> Unit =
        { Text("Notes") }

    val accountNameLabel: @Composable () -> Unit =
        { Text("Account Name") }

    val accountNumberLabel: @Composable () -> Unit =
        { Text("Account Number") }

    val routingNumberLabel: @Composable () -> Unit =
        { Text("Routing Number") }

    val bankNameLabel: @Composable () -> Unit =
        { Text("Bank Name") }

    val accountTypeLabel: @Composable () -> Unit =
        { Text("Account Type") }

    val bankNotesLabel: @Composable () -> Unit =
        { Text("Notes") }

    val fileNameLabel: @Composable () -> Unit =
        { Text("File Name") }

    val documentContentLabel: @Composable () -> Unit =
        { Text("Document Content") }

    /**
     * documentNotesLabel shows the same text as notesLabel, loginNotesLabel, identityNotesLabel
     * and bankNotesLabel. Each is a separate lambda, so editing one label's text leaves the others
     * as they are.
     */
    val documentNotesLabel: @Composable () -> Unit =
        { Text("Notes") }
}
