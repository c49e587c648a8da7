/*
 * Keeps one composable lambda that draws a single iconFont glyph, created once and reused by every
 * caller.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import biz.torsano.clipboard.icons.iconFont

internal object DiffViewSingletons {
  internal val diffViewLambda: @Composable () -> Unit = {
      Text(
          text = "\uf085",
          fontFamily = iconFont
      )
  }
}
