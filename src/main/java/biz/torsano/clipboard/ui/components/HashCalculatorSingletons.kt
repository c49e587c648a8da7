package biz.torsano.clipboard.ui.components

import androidx.compose.b.d.G
import androidx.compose.b.d.aj
import androidx.compose.b.d.av
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Singleton @Composable lambdas
 */
object HashCalculatorSingletons {
    /**
     * Each lambda is created once at object initialization, so every composition passes the same
     * instance and the slot never sees a new lambda value.
     */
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
     * The value is shown as literal text only; it is never read or parsed as a number.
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
     * The av receiver lets this lambda fill a content slot that supplies that scope.
     */
    val copyButtonLambda: @Composable av.() -> Unit = {
        Text("Copy", style = MaterialTheme.typography.o())
    }
    
    val copyIconButtonLambda: @Composable av.() -> Unit = {
        Text("Copy", style = MaterialTheme.typography.o())
    }
    
    /**
     * G receiver lets this be placed only inside a G-scoped content block; aj.a applies 16.dp to
     * Modifier.
     */
    val emptyHintLambda: @Composable G.() -> Unit = {
        Text(
            "Enter text above to see hash calculations",
            modifier = aj.a(Modifier, 16.dp),
            color = MaterialTheme.colorScheme.s(),
            style = MaterialTheme.typography.k()
        )
    }
}
