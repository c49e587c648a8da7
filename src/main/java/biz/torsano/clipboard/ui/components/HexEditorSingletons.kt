package biz.torsano.clipboard.ui.components

import androidx.compose.b.d.av
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Singleton @Composable lambdas
 */
object HexEditorSingletons {
    /**
     * Icons are plain Unicode glyphs drawn as Text, styled with typography.j so they match in
     * size.
     */
    val refreshIconLambda: @Composable () -> Unit = {
        Text("\ud83d\udd04", style = MaterialTheme.typography.j())
    }
    
    val searchLabelLambda: @Composable () -> Unit = {
        Text("Search (hex)")
    }
    
    val previousIconLambda: @Composable () -> Unit = {
        Text("\u25c0", style = MaterialTheme.typography.j())
    }
    
    val nextIconLambda: @Composable () -> Unit = {
        Text("\u25b6", style = MaterialTheme.typography.j())
    }
    
    /**
     * Ctrl+S is label text only; nothing here binds the shortcut.
     */
    val saveButtonLambda: @Composable av.() -> Unit = {
        Text("Save (Ctrl+S)")
    }
    
    val cancelButtonLambda: @Composable av.() -> Unit = {
        Text("Cancel")
    }
}
