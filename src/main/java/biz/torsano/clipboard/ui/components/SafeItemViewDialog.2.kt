/*
 * Renders the value parts of an item view dialog: plain field values, a show/hide icon and a value
 * that can be masked. None of these functions hold visibility state. The caller owns the flag,
 * passes it into VisibilityIcon and MaskedValueField, and flips it through toggleVisibility, so
 * both must get the same value to stay in step.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import biz.torsano.clipboard.icons.iconFont

/**
 * Displays the value of an info field below its label.
 */
@Composable
private fun InfoFieldValue(text: String) {
    // Uses the same style, color and top padding as MaskedValueField, so plain and masked values
    // line up.
    Text(
        text = text,
        style = MaterialTheme.typography.k(),
        color = MaterialTheme.colorScheme.q(),
        modifier = Modifier.padding(top = 4.dp)
    )
}

/**
 * Toggles between visible and hidden content.
 */
private fun toggleVisibility(onToggle: (Boolean) -> Unit, currentVisible: Boolean) {
    // The callback gets the new state, not the old one: with currentVisible false, onToggle(true)
    // is called.
    onToggle(!currentVisible)
}

/**
 * Displays the visibility toggle icon.
 */
@Composable
private fun VisibilityIcon(isVisible: Boolean) {
    // The glyph depends only on isVisible and is drawn with iconFont.
    val iconGlyph = if (isVisible) "\uf070" else "\uf06e"
    Text(
        text = iconGlyph,
        style = MaterialTheme.typography.l(),
        color = MaterialTheme.colorScheme.s(),
        fontFamily = iconFont
    )
}

/**
 * Displays content masked unless visible toggle is on.
 */
@Composable
private fun MaskedValueField(content: String, isVisible: Boolean) {
    // Hidden values show at most 12 bullets, so the real length is not revealed.
    val display = if (isVisible) content else "\u2022".repeat(content.length.coerceAtMost(12))
    // With 5 characters, 5 bullets show; with 20, only 12; empty content shows empty text.
    Text(
        text = display,
        style = MaterialTheme.typography.k(),
        color = MaterialTheme.colorScheme.q(),
        modifier = Modifier.padding(top = 4.dp)
    )
}
