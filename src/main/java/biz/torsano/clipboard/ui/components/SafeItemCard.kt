/*
 * Renders one stored item as a tappable card: a colored square with a glyph chosen by the item's
 * type, the title, a one-line summary built from the item's data, and an options button.
 * SafeItemCard does the layout and calls three private helpers. iconGlyph and typeColor map
 * ItemType, and getSummary reads item.data. Taps on the card body go to onSelect, and taps on the
 * button go to onAction, both with the same item.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import biz.torsano.clipboard.icons.iconFont
import biz.torsano.clipboard.domain.model.BankAccountData
import biz.torsano.clipboard.domain.model.CreditCardData
import biz.torsano.clipboard.domain.model.DocumentData
import biz.torsano.clipboard.domain.model.FileData
import biz.torsano.clipboard.domain.model.IdentityData
import biz.torsano.clipboard.domain.model.PasswordData
import biz.torsano.clipboard.domain.model.SecureNoteData
import biz.torsano.clipboard.domain.model.SafeItem
import biz.torsano.clipboard.domain.model.ItemType

/**
 * Holds no state of its own. The caller's modifier is applied before fillMaxWidth and the click
 * handler.
 */
@Composable
fun SafeItemCard(
    item: SafeItem,
    onSelect: (SafeItem) -> Unit,
    onAction: (SafeItem) -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clickable { onSelect(item) },
        shape = RoundedCornerShape(8.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        // The left row has weight 1, so it gets all the width left after the 24 dp options button.
        // This keeps the button on screen however long the title is.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left section with icon and text
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Color-coded icon box for the item type
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(typeColor(item.type), RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // The glyph only renders as an icon with iconFont; in another font it
                    // shows as a stray character or a box.
                    Text(
                        text = iconGlyph(item.type),
                        color = Color.White,
                        fontFamily = iconFont,
                        style = MaterialTheme.typography.titleMedium
                    )
                }

                // Weight 1 gives the text whatever remains after the 40 dp box and the 12 dp gap,
                // so long lines end in an ellipsis instead of widening the row.
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        text = item.title,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Text(
                        text = getSummary(item),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // More-options button
            IconButton(
                onClick = { onAction(item) },
                modifier = Modifier.size(24.dp)
            ) {
                // The IconButton handles its own taps, so they call onAction and do not reach the
                // card's clickable.
                Icon(
                    imageVector = Icons.Default.MoreVert,
                    contentDescription = "More options",
                    modifier = Modifier.size(16.dp)
                )
            }
        }
    }
}

// Icon glyph for each type
private fun iconGlyph(type: ItemType): String {
    // The when has no else branch, so adding an ItemType constant stops compilation until a branch
    // is added here and in typeColor.
    return when (type) {
        ItemType.PASSWORD -> "\uf084"
        ItemType.SECURE_NOTE -> "\uf15c"
        ItemType.CREDIT_CARD -> "\uf09d"
        ItemType.IDENTITY -> "\uf007"
        ItemType.BANK_ACCOUNT -> "\uf19c"
        ItemType.DOCUMENT -> "\uf1c2"
        ItemType.FILE -> "\uf15b"
    }
}

// Background colors for each type
private fun typeColor(type: ItemType): Color {
    return when (type) {
        ItemType.PASSWORD -> Color(0xFF4CAF50)        // Material Green
        ItemType.SECURE_NOTE -> Color(0xFF2196F3)     // Material Blue
        ItemType.CREDIT_CARD -> Color(0xFFFF9800)     // Material Orange
        ItemType.IDENTITY -> Color(0xFF9C27B0)        // Material Purple
        ItemType.BANK_ACCOUNT -> Color(0xFF009688)    // Teal
        ItemType.DOCUMENT -> Color(0xFF607D8B)        // Blue-Gray
        ItemType.FILE -> Color(0xFF795548)            // Brown
    }
}

// Provide item summary text based on the subtype
private fun getSummary(item: SafeItem): String {
    // The label comes from item.type.name, not from the data subtype. ifBlank treats
    // whitespace-only text as empty, so a username of spaces gives "PASSWORD • No username". Note
    // content keeps 50 characters and adds "..." only when longer: 60 characters become 50 plus
    // "...", while exactly 50 get no dots. The identity line trims the whole string, so two empty
    // names give "IDENTITY •". With no else branch, this when compiles only while its branches
    // cover every possible type of item.data.
    return when (val data = item.data) {
        is PasswordData -> "${item.type.name} • ${data.username.ifBlank { "No username" }}"
        is SecureNoteData -> "${item.type.name} • ${data.content.take(50)}${if (data.content.length > 50) "..." else ""}"
        is CreditCardData -> "${item.type.name} • ${data.cardholderName.ifBlank { "No name" }}"
        is IdentityData -> "${item.type.name} • ${data.firstName} ${data.lastName}".trim()
        is BankAccountData -> "${item.type.name} • ${data.accountName.ifBlank { "No name" }}"
        is DocumentData -> "${item.type.name} • ${data.fileName.ifBlank { "Untitled" }}"
        is FileData -> "${item.type.name} • ${data.fileName.ifBlank { "Untitled" }}"
    }
}
