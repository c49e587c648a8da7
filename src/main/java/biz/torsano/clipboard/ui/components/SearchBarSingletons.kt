/*
 * Supplies the search field's placeholder and icon slots as composable lambdas, each built once
 * inside an object. The placeholder and every icon use onSurface at 60% alpha, giving them one
 * muted tone. The lambdas attach no click handling, so any action must come from the caller. The
 * hover pointer shows what is interactive: a hand over the clear, clock and cog icons, and the
 * default pointer over the search icon.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import biz.torsano.clipboard.icons.iconFont

/**
 * The placeholder sets its line height equal to its 12 sp font size, so its line box is no taller
 * than the text.
 */
internal object SearchBarSingletons {
    /**
     * Placeholder text of the search field.
     */
    val placeholderTextLambda: @Composable () -> Unit = {
        Text(
            "Search clipboard (ESC to close)",
            modifier = Modifier,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            fontSize = 12.sp,
            lineHeight = 12.sp
        )
    }

    /**
     * Leading search icon; keeps the default pointer over it.
     */
    val searchIconLambda: @Composable () -> Unit = {
        Text(
            "\uf002",
            modifier = Modifier.pointerHoverIcon(PointerIcon.Default),
            fontFamily = iconFont,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
        )
    }

    /**
     * Trailing clear icon.
     */
    val clearIconLambda: @Composable () -> Unit = {
        Text(
            "\uf00d",
            modifier = Modifier.size(20.dp).pointerHoverIcon(PointerIcon.Hand),
            fontFamily = iconFont,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
        )
    }

    /**
     * Has the same colour and hand pointer as the clear icon but no fixed 20 dp size, so the
     * glyph's text metrics decide its size.
     */
    val clockIconLambda: @Composable () -> Unit = {
        Text(
            "\uf017",
            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
            fontFamily = iconFont,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
        )
    }

    /**
     * Uses the same glyph string as settingsLambda in the tab bar, but adds the muted colour and
     * hand pointer.
     */
    val cogIconLambda: @Composable () -> Unit = {
        Text(
            "\uf085",
            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
            fontFamily = iconFont,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
        )
    }
}
