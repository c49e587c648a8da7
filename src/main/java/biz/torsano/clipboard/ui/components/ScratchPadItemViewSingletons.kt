/*
 * Keeps a scratch pad item's composable lambdas in an object, so each is created once and every
 * caller gets the same instance. Colours come from MaterialTheme when the lambda is composed, so
 * they follow whatever theme surrounds the call site. The icon uses the error colour at 70% alpha.
 * The label sets its own padding and spacing, so callers only need to place it.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import biz.torsano.clipboard.icons.iconFont

internal object ScratchPadItemViewSingletons {
    /**
     * Icon glyph of a scratch pad item, drawn with the icon font.
     */
    val itemIconLambda: @Composable () -> Unit = {
        Text(
            "\uf2ed",
            fontFamily = iconFont,
            color = MaterialTheme.colorScheme.error.copy(alpha = 0.7f),
            style = MaterialTheme.typography.labelMedium
        )
    }

    /**
     * "Imported" label with its icon glyph.
     */
    val itemLabelLambda: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The glyph and the word share onTertiaryContainer and labelSmall so they read as one
            // label, and spacedBy(4.dp) keeps them 4 dp apart.
            Text(
                "\uf019",
                fontFamily = iconFont,
                color = MaterialTheme.colorScheme.onTertiaryContainer,
                style = MaterialTheme.typography.labelSmall
            )
            // The text is a fixed literal, so changing it means editing this line.
            Text(
                text = "Imported",
                color = MaterialTheme.colorScheme.onTertiaryContainer,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
