/*
 * Holds fixed Compose text pieces for a hash calculator screen as vals of one object, so each
 * lambda is created once and callers pass the same instance into labels, placeholders, buttons and
 * an empty-state hint. Nothing here computes a hash, and the polynomial values are shown as
 * literal strings.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Singleton @Composable lambdas
 */
object HashCalculatorSingletons {
    val textToHashLambda: @Composable () -> Unit = {
        Text("Text to hash")
    }
    
    val enterTextLambda: @Composable () -> Unit = {
        Text("Enter text to calculate hash...")
    }
    
    val crc32PolynomialLambda: @Composable () -> Unit = {
        Text("CRC32 Polynomial")
    }
    
    /**
     * Shows the constant as literal text; no checksum code in this object reads it.
     */
    val crc32ValueLambda: @Composable () -> Unit = {
        Text("0xEDB88320")
    }
    
    val crc16PolynomialLambda: @Composable () -> Unit = {
        Text("CRC16 Polynomial")
    }
    
    val crc16ValueLambda: @Composable () -> Unit = {
        Text("0x1021")
    }
    
    /**
     * The RowScope receiver lets this lambda fill a content slot that supplies that scope.
     */
    val copyButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Copy", style = MaterialTheme.typography.labelSmall)
    }
    
    /**
     * Renders the same text and style as copyButtonLambda, but as a separate instance.
     */
    val copyIconButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Copy", style = MaterialTheme.typography.labelSmall)
    }
    
    /**
     * ColumnScope receiver lets this be placed only inside a ColumnScope content block; padding applies 16.dp to
     * Modifier.
     */
    val emptyHintLambda: @Composable ColumnScope.() -> Unit = {
        Text(
            "Enter text above to see hash calculations",
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
