/*
 * Prebuilt composable lambdas for an error dialog: an OK button body, a warning glyph and a fixed
 * title, each created once on first access and then shared.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import biz.torsano.clipboard.icons.iconFont

internal object ErrorDialogSingletons {
  /**
   * The RowScope receiver matches the content slot type of Material3 buttons.
   */
  internal val okButtonLambda: @Composable RowScope.() -> Unit = {
      Text("OK")
  }

  internal val warningIconLambda: @Composable () -> Unit = {
      Text(
          text = "\uf071",
          color = MaterialTheme.colorScheme.error,
          fontSize = 24.sp,
          fontFamily = iconFont
      )
  }

  internal val errorTitleLambda: @Composable () -> Unit = {
      Text("Collaboration Error")
  }
}
