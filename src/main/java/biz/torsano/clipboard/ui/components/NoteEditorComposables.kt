/*
 * Provides fixed badge and icon composables as lambda values in a singleton, so the same instances
 * can be reused across recompositions. Each Text badge uses labelSmall with 6dp horizontal and 2dp
 * vertical padding, and readOnlyRow places that padding on its Row. Their colors are on-container
 * roles, but none of them draws a background. The caller must therefore place each badge over the
 * matching container color for it to read correctly.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import biz.torsano.clipboard.icons.iconFont

/**
 * Reusable composables used by NoteEditor
 */
object NoteEditorComposables {

    /**
     * The codepoint lies in the Unicode private use area, so it only shows a meaningful glyph when
     * iconFont defines it.
     */
    val iconGlyph: @Composable () -> Unit = {
        Text(text = "\uF367", fontFamily = iconFont)
    }

    val importedLabel: @Composable () -> Unit = {
        Text(
            text = "Imported",
            color = MaterialTheme.colorScheme.onTertiaryContainer,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
        )
    }

    /**
     * spacedBy(4.dp) puts a 4dp gap between the glyph and the word. Vertical centering keeps the
     * icon font's glyph level with the text.
     */
    val readOnlyRow: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
        ) {
            // The glyph shares the word's color and labelSmall style, so both render at the same
            // size and tint.
            Text(
                text = "\uF023",
                color = MaterialTheme.colorScheme.onErrorContainer,
                fontFamily = iconFont,
                style = MaterialTheme.typography.labelSmall
            )
            Text(
                text = "Read-only",
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }

    val viewerLabel: @Composable () -> Unit = {
        Text(
            text = "Viewer",
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
        )
    }
}
