/*
 * Holds composable lambdas as properties of a single object, so every caller shares one instance
 * of each. Most of them render one character in iconFont through Text, and read their tint from
 * MaterialTheme when they are composed.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import biz.torsano.clipboard.icons.iconFont

/** Shared composable lambdas used by the base text editor. */
internal object ComposableSingletonsBaseTextEditor {
    /**
     * Does nothing and has a TextLayoutResult receiver, so it fits slots that must render nothing.
     */
    val emptyContent: @Composable TextLayoutResult.() -> Unit = {}
    /**
     * Shows the same character as searchFieldIcon, but in the default text color instead of the
     * primary tint.
     */
    val searchIcon: @Composable () -> Unit = {
        Text("\uf002", fontFamily = iconFont)
    }
    val searchPlaceholder: @Composable () -> Unit = {
        Text("Search...")
    }
    val searchFieldIcon: @Composable () -> Unit = {
        Text("\uf002", color = MaterialTheme.colorScheme.primary, fontFamily = iconFont)
    }
    val clearIcon: @Composable () -> Unit = {
        Text("\uf00d", color = MaterialTheme.colorScheme.primary, fontFamily = iconFont)
    }
    /**
     * Renders exactly what clearIcon renders.
     */
    val closeIcon: @Composable () -> Unit = {
        Text("\uf00d", color = MaterialTheme.colorScheme.primary, fontFamily = iconFont)
    }
    val glyphF357Icon: @Composable () -> Unit = {
        Text("\uf357", color = MaterialTheme.colorScheme.primary, fontFamily = iconFont)
    }
    val glyphF354Icon: @Composable () -> Unit = {
        Text("\uf354", color = MaterialTheme.colorScheme.primary, fontFamily = iconFont)
    }
}
