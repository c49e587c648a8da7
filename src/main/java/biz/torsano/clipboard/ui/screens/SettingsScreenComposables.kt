/*
 * Supplies fixed composable lambdas for the settings screen's labels, hints and button contents,
 * each rendering constant text. The receiver type decides where one fits: `RowScope` lambdas suit
 * slots whose content lambda has a `RowScope` receiver, and the `ColumnScope` one suits column
 * slots. The lambdas share no state. Colors and typography are read from `MaterialTheme` at
 * composition, so they follow the active theme, and the glyphs need `iconFont` to render.
 */
package biz.torsano.clipboard.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import biz.torsano.clipboard.icons.iconFont

/**
 * Content composables for SettingsScreen.
 */
object SettingsScreenComposables {
    
    /**
     * Uses primary color with 12dp inner padding, so the text is styled and spaced as a link.
     */
    val helpCenterLabel: @Composable () -> Unit = {
        Text(
            text = "Help Center",
            modifier = Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * The row fills the width, and `SpaceBetween` pushes the trailing glyph to the far end.
     */
    val termsRowContent: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // `weight(1f)` gives this column all the width the glyph does not take, so long text
            // wraps instead of pushing the glyph out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Terms & Conditions",
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyLarge
                )
                // The secondary line uses `onSurfaceVariant` so it reads as less prominent than
                // the title above.
                Text(
                    text = "View our terms of service",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // External-link glyph from the icon font
            Text(
                text = "\uf08e",
                color = MaterialTheme.colorScheme.primary,
                fontFamily = iconFont
            )
        }
    }

    /**
     * Draws the close mark as a plain text character in `titleLarge`, not as an icon-font glyph.
     */
    val closeIcon: @Composable () -> Unit = {
        Text(
            text = "×",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleLarge
        )}

    /**
     * Unstyled `Text` takes the ambient `LocalTextStyle` and content color, so the enclosing slot
     * decides how it looks.
     */
    val proxyTypeLabel: @Composable () -> Unit = {
        Text(text = "Proxy Type")
    }

    val proxyHostLabel: @Composable () -> Unit = {
        Text(text = "Proxy Host")
    }

    val proxyPortLabel: @Composable () -> Unit = {
        Text(text = "Proxy Port")
    }

    val usernameLabel: @Composable () -> Unit = {
        Text(text = "Username (optional)")
    }

    val passwordLabel: @Composable () -> Unit = {
        Text(text = "Password (optional)")
    }

    val pemCertificateLabel: @Composable () -> Unit = {
        Text(text = "PEM Certificate")
    }

    /**
     * The embedded newlines make this text span three lines and show the expected PEM framing.
     */
    val certificateTextLabel: @Composable () -> Unit = {
        Text(text = "-----BEGIN CERTIFICATE-----\n...\n-----END CERTIFICATE-----")
    }

    /**
     * The body ignores the `RowScope` receiver, which is there only so the type matches row
     * content slots.
     */
    val clearCertificateLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Clear Certificate")
    }

    val resetLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Reset")
    }

    val saveLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Save")
    }

    val clearTokenLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Clear Token")
    }

    val purchaseTokenLabel: @Composable () -> Unit = {
        Text(text = "Purchase Token")
    }

    val enterTokenHint: @Composable () -> Unit = {
        Text(text = "Enter token from your purchase email")
    }

    val buyPremiumLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Buy Premium")
    }

    /**
     * The end padding keeps 8dp between the glyph and the label laid out beside it in the row.
     */
    val retryValidationContent: @Composable RowScope.() -> Unit = {
        // Refresh glyph from the icon font
        Text(
            text = "\uf021",
            modifier = Modifier.padding(end = 8.dp),
            fontFamily = iconFont
        )
        Text(text = "Retry Validation")
    }

    val manageBillingLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Manage Billing")}
}
