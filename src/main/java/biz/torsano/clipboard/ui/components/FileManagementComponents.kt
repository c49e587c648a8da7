/*
 * Renders the file list for uploaded entries with Compose Material 3 and formats byte counts for
 * display. FileManagementDialog is the container: it shows an upload row, or a disabled uploading
 * button with Cancel, and then either an empty-state box or a scrolling list of FileItemCard rows,
 * one per FileEntry. Each card only forwards clicks to the caller's callbacks with its own entry,
 * so the caller owns all file state and actions. FileDeleteConfirmDialog wraps ConfirmDialog and
 * strips the ".encrypted" suffix the same way the card does. FileManagementButton runs its onClick
 * while showing the list size in a badge.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import biz.torsano.clipboard.domain.model.FileEntry
import biz.torsano.clipboard.icons.iconFont

/**
 * Shows one entry as an icon, a display name, a size line and two action buttons; it holds no
 * state, so it recomposes purely from entry.
 */
@Composable
fun FileItemCard(entry: FileEntry, onPrimary: (FileEntry) -> Unit, onSecondary: (FileEntry) -> Unit, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier.fillMaxWidth().padding(4.dp),
        shape = RoundedCornerShape(8.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(40.dp).background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(4.dp)),
                contentAlignment = Alignment.Center
            ) {
                // Icon glyph chosen by file extension
                val icon = when {
                    // The when takes the first branch whose suffix matches, ignoring case, so
                    // "Report.PDF" gets the first glyph, while "report.pdf.encrypted" matches only
                    // the .encrypted branch and gets the glyph also used as the encrypted marker
                    // below. Names with no listed suffix, including names without a dot, fall
                    // through to the else glyph.
                    entry.fileName.endsWith(".pdf", ignoreCase = true) -> "\uf1c1"
                    entry.fileName.endsWith(".doc", ignoreCase = true) || entry.fileName.endsWith(".docx", ignoreCase = true) -> "\uf1c2"
                    entry.fileName.endsWith(".xls", ignoreCase = true) || entry.fileName.endsWith(".xlsx", ignoreCase = true) -> "\uf1c3"
                    entry.fileName.endsWith(".ppt", ignoreCase = true) || entry.fileName.endsWith(".pptx", ignoreCase = true) -> "\uf1c4"
                    entry.fileName.endsWith(".jpg", ignoreCase = true) || entry.fileName.endsWith(".jpeg", ignoreCase = true) || entry.fileName.endsWith(".png", ignoreCase = true) || entry.fileName.endsWith(".gif", ignoreCase = true) -> "\uf1c5"
                    entry.fileName.endsWith(".zip", ignoreCase = true) || entry.fileName.endsWith(".rar", ignoreCase = true) -> "\uf1c6"
                    entry.fileName.endsWith(".mp3", ignoreCase = true) || entry.fileName.endsWith(".wav", ignoreCase = true) -> "\uf1c7"
                    entry.fileName.endsWith(".mp4", ignoreCase = true) || entry.fileName.endsWith(".avi", ignoreCase = true) || entry.fileName.endsWith(".mov", ignoreCase = true) -> "\uf1c8"
                    entry.fileName.endsWith(".txt", ignoreCase = true) -> "\uf15c"
                    entry.fileName.endsWith(".encrypted", ignoreCase = true) -> "\uf023"
                    else -> "\uf15b"
                }
                // The chosen string is drawn with iconFont, so each value is a glyph from that
                // font rather than readable text.
                Text(text = icon, color = MaterialTheme.colorScheme.onPrimaryContainer, fontFamily = iconFont)
            }
            // weight(1f) gives the name column the width left after the icon and the buttons, so a
            // long name is cut with an ellipsis instead of pushing the buttons off the card.
            Column(modifier = Modifier.padding(start = 8.dp).weight(1f)) {
                // Hide the .encrypted suffix from the displayed name
                val displayName = if (entry.fileName.endsWith(".encrypted", ignoreCase = true)) { entry.fileName.substring(0, entry.fileName.length - 10) } else entry.fileName
                // displayName drops the last 10 characters, the length of ".encrypted", so
                // "notes.txt.encrypted" is shown as "notes.txt"; any other name is shown
                // unchanged.
                Text(text = displayName, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(text = formatFileSize(entry.fileSize), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
                    // This marker follows entry.encrypted, not the ".encrypted" suffix, so it
                    // depends only on the flag and not on the name.
                    if (entry.encrypted) { Text(text = "\uf023", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), fontFamily = iconFont, style = MaterialTheme.typography.bodySmall) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Both buttons pass the card's entry back unchanged; what each one does is decided
                // by the caller's onPrimary and onSecondary.
                IconButton(onClick = { onPrimary(entry) }, modifier = Modifier.size(32.dp)) { Text(text = "\uf019", fontFamily = iconFont) }
                IconButton(onClick = { onSecondary(entry) }, modifier = Modifier.size(32.dp)) { Text(text = "\uf1f8", fontFamily = iconFont) }
            }
        }
    }
}

@Composable
fun FileDeleteConfirmDialog(entry: FileEntry, onConfirm: (FileEntry) -> Unit, onDismiss: () -> Unit) {
    // Uses the same suffix stripping as FileItemCard, so the message names the file as the list
    // shows it, while the full entry still goes to onConfirm.
    val displayName = if (entry.fileName.endsWith(".encrypted", ignoreCase = true)) { entry.fileName.substring(0, entry.fileName.length - 10) } else entry.fileName
    // onConfirm is wrapped in a lambda to supply the entry; onDismiss is passed straight through
    // to ConfirmDialog.
    ConfirmDialog(title = "Delete File", message = "Are you sure you want to delete \"$displayName\"? This cannot be undone.", onConfirm = { onConfirm(entry) }, onDismiss = onDismiss)
}

/**
 * Chooses the unit with 1024-based thresholds. KB is truncated to a whole number, so 1536 bytes
 * gives 1.5 and then "1 KB". MB and GB keep one decimal, so 2621440 bytes gives "2.5 MB". A
 * negative size falls into the first branch, for example "-5 B".
 */
fun formatFileSize(size: Long): String = when {
    size < 1024 -> "$size B"
    size < 1024 * 1024 -> "${(size / 1024f).toInt()} KB"
    // The threshold 1024 * 1024 * 1024 is 1073741824 and still fits an Int. String.format uses the
    // default locale, so the decimal separator can differ between devices.
    size < 1024 * 1024 * 1024 -> String.format("%.1f MB", size / (1024f * 1024f))
    else -> String.format("%.1f GB", size / (1024f * 1024f * 1024f))
}

@Composable
fun FileManagementButton(onClick: () -> Unit, list: List<FileEntry>) {
    IconButton(onClick = { onClick() }, modifier = Modifier.size(32.dp)) {
        // The badge is always drawn, so it shows "0" for an empty list.
        Badge(
            modifier = Modifier.offset(x = 8.dp, y = (-8).dp),
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary
        ) { Text(text = list.size.toString()) }
        Text(text = "\uf0c5", fontFamily = iconFont)
    }
}

@Composable
fun FileManagementDialog(
    list: List<FileEntry>,
    isUploading: Boolean,
    onUpload: () -> Unit,
    onCancel: () -> Unit = {},
    onItemClick: (FileEntry) -> Unit,
    onItemSecondary: (FileEntry) -> Unit,
    onConfirm: () -> Unit
) {
    // onDismissRequest is onConfirm, so a back press or a tap outside the dialog runs the same
    // callback as the close button in the header.
    Dialog(onDismissRequest = onConfirm) {
        Surface(
            modifier = Modifier.fillMaxWidth().heightIn(max = 500.dp),
            shape = MaterialTheme.shapes.medium,
            tonalElevation = 6.dp
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "File Management", style = MaterialTheme.typography.headlineSmall)
                    IconButton(onClick = onConfirm) { Text(text = "\uf00d", fontFamily = iconFont) }
                }
                when {
                    // While isUploading is true, the upload button stays visible but disabled with
                    // an empty handler. Cancel calls onCancel, which does nothing unless the
                    // caller supplies a handler.
                    isUploading -> Row(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { }, modifier = Modifier.weight(1f), enabled = false) { Text(text = "Uploading...") }
                        OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f)) { Text(text = "Cancel") }
                    }
                    else -> Button(onClick = onUpload, modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) { Text(text = "Upload") }
                }
                Text(
                    text = "Maximum 3 files, 1 MB each",
                    modifier = Modifier.padding(bottom = 16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                when {
                    // An empty list shows a fixed 200dp placeholder. Otherwise the LazyColumn
                    // takes weight(1f), so it fills the space left under the 500dp height cap and
                    // scrolls within it.
                    list.isEmpty() -> Box(modifier = Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                        Text(text = "No files uploaded yet", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    }
                    else -> LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                        // Each card gets onItemClick as onPrimary and onItemSecondary as
                        // onSecondary, so the dialog adds no handling of its own between the list
                        // and the caller.
                        items(list) { entry -> FileItemCard(entry = entry, onPrimary = onItemClick, onSecondary = onItemSecondary) }
                    }
                }
            }
        }
    }
}
