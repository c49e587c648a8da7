/*
 * Holds shared text composables for a CSV merge screen. Each one is a property of one object, so
 * the same lambda instance is reused everywhere. Most are plain Text, and the last one is a styled
 * message.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared composable lambdas used by the CSV merge component. */
internal object ComposableSingletonsCsvMergeComponent {
    val sortColumnLabel: @Composable () -> Unit = {
        Text("Sort Column")
    }
    val sortColumnSupportingText: @Composable () -> Unit = {
        Text("Select a column common to all files")
    }
    val noCommonHeadersText: @Composable () -> Unit = {
        Text("No common headers available")
    }
    /**
     * The ColumnScope receiver lets it sit in column content. It adds 16dp padding on all sides
     * and takes its error-container text color and bodyMedium style from the theme.
     */
    val noFilesSelectedMessage: @Composable ColumnScope.() -> Unit = {
        Text(
            "No files selected. Please select CSV files first.",
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
