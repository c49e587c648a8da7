/*
 * Prebuilt composable lambdas for file actions: three standalone iconFont glyphs and three
 * RowScope button bodies, each created once when the object is first accessed and then shared by
 * all callers.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import biz.torsano.clipboard.icons.iconFont

internal object FileManagementSingletons {
  internal val fileIcon: @Composable () -> Unit = {
      Text(
          text = "\uf019",
          fontFamily = iconFont
      )
  }

  internal val deleteIcon: @Composable () -> Unit = {
      Text(
          text = "\uf1f8",
          fontFamily = iconFont
      )
  }

  /**
   * Draws the same code point as the glyph at the start of cancelButton.
   */
  internal val closeIcon: @Composable () -> Unit = {
      Text(
          text = "\uf00d",
          fontFamily = iconFont
      )
  }

  /**
   * Shows an 18 dp progress ring with a 2 dp stroke where the other button bodies put a glyph,
   * then the label.
   */
  internal val uploadingContent: @Composable RowScope.() -> Unit = {
      CircularProgressIndicator(
          modifier = Modifier.size(18.dp),
          strokeWidth = 2.dp
      )
      Spacer(modifier = Modifier.width(8.dp))
      Text("Uploading...")
  }

  /**
   * Glyph, 8 dp gap, then label; uploadingContent and uploadFileButton keep the same 8 dp spacing.
   */
  internal val cancelButton: @Composable RowScope.() -> Unit = {
      Text(
          text = "\uf00d",
          fontFamily = iconFont
      )
      Spacer(modifier = Modifier.width(8.dp))
      Text("Cancel")
  }

  internal val uploadFileButton: @Composable RowScope.() -> Unit = {
      Text(
          text = "\uf0ee",
          fontFamily = iconFont
      )
      Spacer(modifier = Modifier.width(8.dp))
      Text("Upload File")
  }
}
