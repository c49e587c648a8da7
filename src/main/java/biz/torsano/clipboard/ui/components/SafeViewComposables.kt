/*
 * Supplies a prebuilt composable lambda that draws one icon-font glyph in the theme's onSurface
 * color for the safe view.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import biz.torsano.clipboard.icons.iconFont

/**
 * Composable content lambdas used by the safe view.
 */
internal object SafeViewComposables {

    val content: @Composable () -> Unit = { SafeViewContent() }

    @Composable
    private fun SafeViewContent() {
        // No style is passed, so the text size follows the surrounding text style, unlike the card
        // variant.
        Text(
            "\uf00d",
            fontFamily = iconFont,
            color = MaterialTheme.colorScheme.onSurface
        )
    }
}
