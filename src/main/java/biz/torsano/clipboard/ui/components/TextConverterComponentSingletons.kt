/*
 * Keeps the converter's placeholder and button-label composables in one object, so each lambda is
 * created once and the same instance is reused on every call.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambdas used by TextConverterComponent.
 */
internal object TextConverterComponentSingletons {
    
    val enterTextPlaceholderLambda: @Composable () -> Unit = {
        Text("Enter text to convert...")
    }
    
    /**
     * Kotlin lets a lambda taking RowScope as a plain parameter fill a slot typed as a RowScope
     * receiver; the scope itself goes unused here.
     */
    val convertButtonLambda: @Composable (RowScope) -> Unit = {
        Text("Convert")
    }
    
    val convertedPlaceholderLambda: @Composable () -> Unit = {
        Text("Converted text will appear here...")
    }
}
