/*
 * Draws a 30dp-high, half-transparent strip of keyboard shortcut hints, centred in a single row.
 * ShortcutHintBar chooses which hints appear from the selection count and its flags. ShortcutHint
 * draws each one as a bold key badge followed by its description. Only the Edit and Pin/Unpin
 * hints are given callbacks, so they are the only clickable hints; every other hint is
 * display-only.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every hint except the last is followed by a 24dp spacer, so the ESC hint ends the row with no
 * trailing gap. For example, selectedCount 2 with every flag at its default shows Merge selected,
 * Delete selected, Show pinned, Tools and Close.
 */
@Composable
fun ShortcutHintBar(
    selectedCount: Int,
    onPin: () -> Unit,
    onEdit: () -> Unit,
    showAll: Boolean = false,
    hideTools: Boolean = false,
    canOpen: Boolean = false,
    disableMerge: Boolean = false,
    showCompare: Boolean = false,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(Color.Transparent),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.5f),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Compare is independent of the selection count and always comes first when shown.
                if (showCompare) {
                    ShortcutHint("Ctrl+D", "Compare")
                    Spacer(Modifier.width(24.dp))
                }
                // These hints appear only for exactly one selected item. With zero selected, this
                // branch and both delete branches are skipped, leaving at most Compare, the show
                // toggle, Tools and Close.
                if (selectedCount == 1) {
                    ShortcutHint("Ctrl+E", "Edit", onClick = onEdit)
                    Spacer(Modifier.width(24.dp))
                    ShortcutHint("Ctrl+P", "Pin/Unpin", onClick = onPin)
                    Spacer(Modifier.width(24.dp))
                    if (canOpen) {
                        ShortcutHint("Ctrl+O", "Open in Finder")
                        Spacer(Modifier.width(24.dp))
                    }
                    ShortcutHint("Enter","select")
                    Spacer(Modifier.width(24.dp))
                }
                // If several items are selected and disableMerge is true, neither branch runs, so
                // no Delete hint appears at all.
                if (selectedCount > 1 && !disableMerge) {
                    ShortcutHint("Enter", "Merge selected")
                    Spacer(Modifier.width(24.dp))
                    ShortcutHint("Delete", "Delete selected")
                    Spacer(Modifier.width(24.dp))
                } else if (selectedCount == 1) {
                    ShortcutHint("Delete", "Delete item")
                    Spacer(Modifier.width(24.dp))
                }
                // The text reflects showAll: true gives "Show all" and false gives "Show pinned".
                ShortcutHint("Ctrl+S", if (showAll) "Show all" else "Show pinned")
                Spacer(Modifier.width(24.dp))
                if (!hideTools) {
                    ShortcutHint("Ctrl+T", "Tools")
                    Spacer(Modifier.width(24.dp))
                }
                ShortcutHint("ESC", "Close")
            }
        }
    }
}

@Composable
fun ShortcutHint(
    label: String,
    description: String,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The clickable modifier is added only for a non-null onClick, so display-only hints get no
    // click handling. The caller's modifier is kept either way.
    val clickModifier = if (onClick != null) modifier.clickable(onClick = onClick) else modifier
    Row(
        modifier = clickModifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The vertical padding is outside the badge, so it spaces the badge within the bar rather
        // than enlarging the coloured shape.
        Surface(
            modifier = Modifier.padding(vertical = 4.dp),
            shape = RoundedCornerShape(4.dp),
            color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.9f),
        ) {
            // The key label is forced to bold at a fixed 10sp, overriding the theme's size, while
            // the description beside it keeps plain labelSmall.
            Text(
                text = label,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontWeight = FontWeight.Bold,
                    fontSize = 10.sp,
                ),
            )
        }
        Text(
            text = description,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.9f),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
