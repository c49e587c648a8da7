/*
 * Keeps composable lambdas as properties of a single object, so each lambda is built once and the
 * same instance is passed on every use instead of a new one per call.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambdas used by SyntaxHighlightingEditor.
 */
internal object SyntaxHighlightingEditorSingletons {
    
    /**
     * Takes the text layout result as its parameter and draws nothing, so using it as a slot adds
     * no content.
     */
    val editorLambda: @Composable (TextLayoutResult) -> Unit = {
        // Intentionally empty
    }
    
    val searchLanguagesLambda: @Composable () -> Unit = {
        Text("Search languages...")
    }
    
    val cancelLambda: @Composable (RowScope) -> Unit = {
        Text("Cancel")
    }
}
