/*
 * Supplies a prebuilt composable lambda that draws one icon-font glyph, styled with the current
 * theme's bodyLarge typography and onSurface color, for the safe item card.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import biz.torsano.clipboard.icons.iconFont

/**
 * Composable content lambdas used by the safe item card.
 */
internal object SafeItemCardComposables {

    /**
     * Created once with the object, so every caller receives the same lambda instance.
     */
    val content: @Composable () -> Unit = { SafeItemCardContent() }

    @Composable
    private fun SafeItemCardContent() {
        Text(
            "\uf00d",
            fontFamily = iconFont,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface
        )
    }
}
