/*
 * Provides minus and plus labels as scope-free composable lambdas.
 */
package biz.torsano.clipboard.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object WorkTimeScreenComposables {

    /**
     * Both labels use bodyMedium, so a paired decrement and increment control matches in size.
     */
    internal val minusComposable = @Composable {
        Text(
            text = "-",
            style = MaterialTheme.typography.bodyMedium
        )
    }

    internal val plusComposable = @Composable {
        Text(
            text = "+",
            style = MaterialTheme.typography.bodyMedium
        )
    }

}
