/*
 * Holds two composable lambdas, each forwarding to a private composable that centers a single bh.a
 * call inside a Box. Exposing them as function-typed properties lets callers pass them as content
 * while the composables stay private.
 */
package biz.torsano.clipboard.ui.screens

import androidx.compose.a.f
import androidx.compose.b.d.a
import androidx.compose.b.d.c
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.bh
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private object ClipboardComposables {
    @Composable
    private fun BoxContent(scope: androidx.compose.b.e.c) {
        Box(modifier = Modifier.a(16.dp), contentAlignment = Alignment.Center) {
            bh.a(modifier = Modifier.c(24.dp), strokeWidth = 2.dp)
        }
    }

    val boxLambda: @Composable (scope: androidx.compose.b.e.c) -> Unit = { scope -> BoxContent(scope) }

    @Composable
    private fun DividerContent(scope: f) {
        Box(
            modifier = Modifier.c().a(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            bh.a()
        }
    }

    /**
     * Unlike BoxContent, this calls bh.a with its defaults and chains Modifier.c() with no
     * argument before the 16.dp modifier.
     */
    val dividerLambda: @Composable (scope: f) -> Unit = { scope -> DividerContent(scope) }
}
