/*
 * Stores fixed label composables as reusable values that callers pass into slots instead of
 * writing inline lambdas.
 */
package biz.torsano.clipboard.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambdas for EditScreen dialog parameters.
 */
object EditScreenLambdas {

    val closeLambda: @Composable (RowScope.() -> Unit) = {
        Text("Close")
    }

    val cancelLambda: @Composable (RowScope.() -> Unit) = {
        Text("Cancel")
    }

    val okLambda: @Composable (RowScope.() -> Unit) = {
        Text("OK")
    }

    /**
     * No RowScope receiver here, so it suits plain content slots rather than row-scoped ones.
     */
    val errorLambda: @Composable () -> Unit = {
        Text("Error")
    }
}
