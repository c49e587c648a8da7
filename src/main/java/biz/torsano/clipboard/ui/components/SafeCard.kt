/*
 * Draws one safe as a clickable card: a coloured square with a lock glyph, the name, an optional
 * description, the lock state and, when unlocked, a Lock button. A click anywhere on the card
 * reports the safe through onSelect, whether it is locked or not. safeColor turns the stored hex
 * string into an opaque Color: "#4CAF50" loses its "#", parses as 0x4CAF50 and is ORed with
 * 0xFF000000 to give 0xFF4CAF50. Any run of hex digits parses, not only six, so "#123" gives
 * 0xFF000123. Text that is not hex gets the fallback.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import biz.torsano.clipboard.domain.model.Safe
import biz.torsano.clipboard.icons.iconFont

/**
 * One safe in the safes list: its colour, name, description and lock state. A click selects it;
 * an unlocked safe also shows the Lock button.
 */
@Composable
fun SafeCard(
    safe: Safe,
    isUnlocked: Boolean,
    onSelect: (Safe) -> Unit,
    onLock: (Safe) -> Unit,
    modifier: Modifier = Modifier
) {
    // Selecting is not blocked for locked safes; the handler gets the safe either way.
    Card(
        modifier = modifier.clickable { onSelect(safe) },
        shape = RoundedCornerShape(8.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Colours the square from safe.iconColor through safeColor, so a malformed stored
            // colour still draws, in the fallback colour.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(safeColor(safe.iconColor), RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
                // Lock or open-lock glyph
                Text(
                    text = if (isUnlocked) "\uf09c" else "\uf023",
                    color = Color.White,
                    fontFamily = iconFont,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = safe.name,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A blank description is left out entirely, so cards without one are one line
                // shorter.
                if (safe.description.isNotBlank()) {
                    Text(
                        text = safe.description,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Text(
                    text = if (isUnlocked) "Unlocked" else "Locked",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The Lock button appears only for an unlocked safe and passes the same safe to
            // onLock.
            if (isUnlocked) {
                TextButton(onClick = { onLock(safe) }, content = SafesTabComposables.lockButtonContent)
            }
        }
    }
}

/**
 * Parses a "#RRGGBB" colour; anything else gives the default Material blue.
 */
internal fun safeColor(hex: String): Color =
    hex.removePrefix("#").toLongOrNull(16)?.let { Color(0xFF000000 or it) } ?: Color(0xFF2196F3)
