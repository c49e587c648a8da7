/*
 * Supplies single-instance Compose slot contents for a hex editor: icon glyphs, a search field
 * label and save and cancel button text. None of the lambdas reads or holds state, so each renders
 * the same output every time, apart from the theme typography.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Singleton @Composable lambdas
 */
object HexEditorSingletons {
    /**
     * Icons are plain Unicode glyphs drawn as Text, styled with bodyLarge so they match in
     * size.
     */
    val refreshIconLambda: @Composable () -> Unit = {
        Text("\ud83d\udd04", style = MaterialTheme.typography.bodyLarge)
    }
    
    val searchLabelLambda: @Composable () -> Unit = {
        Text("Search (hex)")
    }
    
    val previousIconLambda: @Composable () -> Unit = {
        Text("\u25c0", style = MaterialTheme.typography.bodyLarge)
    }
    
    val nextIconLambda: @Composable () -> Unit = {
        Text("\u25b6", style = MaterialTheme.typography.bodyLarge)
    }
    
    /**
     * The RowScope receiver matches button content slots; the label names a shortcut, but no key
     * handling happens here.
     */
    val saveButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Save (Ctrl+S)")
    }
    
    val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
