/*
 * Holds fixed-text composables as lambda values in a singleton, so the same instances can be
 * handed to slot parameters such as labels, placeholders, supporting text and button content
 * without building new lambdas on each recomposition. Each lambda only emits a Text and reads no
 * state. The receiver type (none, RowScope or ColumnScope) decides which slot each one fits.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Reusable composables used by LogMergeComponent
 */
object LogMergeComposables {

    val outputTimestampLabel: @Composable () -> Unit = {
        Text(text = "Output Timestamp Format")
    }

    val timestampFormatHint: @Composable () -> Unit = {
        Text(text = "yyyy-MM-dd HH:mm:ss")
    }

    val unifiedFormatHint: @Composable () -> Unit = {
        Text(text = "All timestamps will be converted to this unified format")
    }

    val additionalPatternsLabel: @Composable () -> Unit = {
        Text(text = "Additional Patterns")
    }

    /**
     * The Kotlin escapes "\\d" render as a single backslash, so users see \d{4}/... followed by a
     * pipe and the matching date format.
     */
    val timestampRegexHint: @Composable () -> Unit = {
        Text(text = "\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}|yyyy/MM/dd HH:mm:ss")
    }

    /**
     * Here "\\\\d" renders as "\\d", two backslashes on screen, unlike the single backslash shown
     * by timestampRegexHint. The "\n" breaks the hint onto a second line.
     */
    val extraPatternsHint: @Composable () -> Unit = {
        Text(text = "Add extra timestamp patterns for unusual formats. Format: regex|dateformat\nExample: \\\\d{4}/\\\\d{2}/\\\\d{2}|yyyy/MM/dd")
    }

    /**
     * The RowScope receiver matches the content slot type of Material3 buttons.
     */
    val copyButton: @Composable RowScope.() -> Unit = {
        Text(text = "Copy")
    }

    val saveButton: @Composable RowScope.() -> Unit = {
        Text(text = "Save")
    }

    /**
     * Typed with a ColumnScope receiver, so it only fits a slot that supplies that scope.
     */
    val noFilesMessage: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "No files selected. Please select log files first.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onErrorContainer,
            modifier = Modifier.padding(16.dp)
        )
    }
}
