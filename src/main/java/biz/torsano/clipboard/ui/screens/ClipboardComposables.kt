/*
 * Holds two composable lambdas, each forwarding to a private composable that centers a single
 * CircularProgressIndicator inside a Box. Exposing them as function-typed properties lets callers pass them as content
 * while the composables stay private.
 */
package biz.torsano.clipboard.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ClipboardComposables {
    @Composable
    private fun BoxContent(scope: LazyItemScope) {
        Box(modifier = Modifier.padding(16.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
        }
    }

    val boxLambda: @Composable (scope: LazyItemScope) -> Unit = { scope -> BoxContent(scope) }

    @Composable
    private fun DividerContent(scope: AnimatedVisibilityScope) {
        Box(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
    }

    /**
     * Unlike BoxContent, this calls CircularProgressIndicator with its defaults and chains
     * fillMaxSize() before the 16.dp padding.
     */
    val dividerLambda: @Composable (scope: AnimatedVisibilityScope) -> Unit = { scope -> DividerContent(scope) }
}
