/*
 * Stores the license prompt's heading block and its three action labels as reusable composable
 * values. The heading is a plain content lambda, while the labels take a RowScope receiver so they
 * can fill row-scoped slots such as button content.
 */
package biz.torsano.clipboard.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas for EulaScreen dialog parameters.
 */
object EulaScreenLambdas {

    /**
     * Both lines read typography and colors from MaterialTheme at composition time, so they follow
     * whatever theme wraps the caller.
     */
    val contentLambda: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "End User License Agreement",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface
            )
            // Alpha 0.8 dims the subtitle relative to the heading, and the 4dp top padding
            // separates the two lines.
            Text(
                text = "Please read and accept the terms to continue",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                modifier = Modifier.padding(top = 4.dp)
            )
        }
    }

    val viewTermsLambda: @Composable (RowScope.() -> Unit) = {
        Text("View full Terms & Conditions on website")
    }

    val declineLambda: @Composable (RowScope.() -> Unit) = {
        Text("Decline")
    }

    val acceptLambda: @Composable (RowScope.() -> Unit) = {
        Text("I Accept")
    }
}
