/*
 * Holds the scratch pad tab bar's glyph lambdas as shared, once-created instances. Each one
 * renders a single string in the icon font with no colour of its own, so it takes the content
 * colour of the surrounding component.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import biz.torsano.clipboard.icons.iconFont

internal object ScratchPadTabBarSingletons {
    /**
     * Plus glyph for the add-tab action.
     */
    val addTabLambda: @Composable () -> Unit = {
        Text(
            "+",
            fontFamily = iconFont,
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * Uses the same labelSmall style as the add glyph so the tab actions line up in size.
     */
    val closeTabLambda: @Composable () -> Unit = {
        Text(
            "\uf56f",
            fontFamily = iconFont,
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * Plus glyph for the add-tab action.
     */
    val newTabLambda: @Composable () -> Unit = {
        Text(
            "+",
            fontFamily = iconFont,
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * This glyph sets no style, so it takes the ambient text style and may render larger than the
     * labelSmall glyphs.
     */
    val settingsLambda: @Composable () -> Unit = {
        Text("\uf085", fontFamily = iconFont)
    }
}
