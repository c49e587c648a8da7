/*
 * Renders the editor pane for one room: NoteEditor shows either a centred empty-state message or a
 * column holding a header (title preview and toolbar), a metadata row and a CollaborativeEditor.
 * Data flows down only as parameters, and user actions flow back up only through the callback
 * lambdas. A toggle or lock therefore changes what is shown only after the caller supplies an
 * updated Room. One editing permission is derived per composition from the room's collaboration
 * flag, role and read-only flag. It both sets the editor's read-only mode and decides whether
 * edits are forwarded.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import biz.torsano.clipboard.icons.iconFont
import biz.torsano.clipboard.domain.model.ConnectionState
import biz.torsano.clipboard.domain.model.FileEntry
import biz.torsano.clipboard.domain.model.RemoteCursor
import biz.torsano.clipboard.domain.model.Role
import biz.torsano.clipboard.domain.model.Room
import biz.torsano.clipboard.ui.theme.isDarkTheme
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.SharedFlow

// Timestamp formatter
private val timestampFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/**
 * Uses the shared minute-precision pattern, so seconds and the zone are dropped; for example, hour
 * 9, minute 5, second 59 appears as 09:05 after the date.
 */
private fun ZonedDateTime.formatTimestamp(): String {
    return this.format(timestampFormatter)
}

/**
 * Note editor pane; shows an empty state when no note is selected
 */
@Composable
fun NoteEditor(
    room: Room?,
    connectionState: ConnectionState,
    fileEntries: List<FileEntry>,
    contentUpdates: SharedFlow<String>,
    remoteCursors: SharedFlow<Map<String, RemoteCursor>>,
    onToggleCollaboration: () -> Unit,
    onToggleLock: () -> Unit,
    onShare: () -> Unit,
    onShowFiles: () -> Unit,
    onTextChanged: (String, Int) -> Unit,
    onCursorPositionChanged: (Int) -> Unit,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier
) {
    // The 16dp padding wraps both branches, so the empty state and the editor sit at the same
    // inset.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .padding(16.dp)
    ) {
        // A null room is the only trigger for the empty state, and in that case the file list,
        // flows and callbacks are not used at all.
        if (room == null) {
            NoteEditorEmptyState(modifier = Modifier.fillMaxSize())
        } else {
            NoteEditorContent(
                room = room,
                connectionState = connectionState,
                fileEntries = fileEntries,
                contentUpdates = contentUpdates,
                remoteCursors = remoteCursors,
                onToggleCollaboration = onToggleCollaboration,
                onToggleLock = onToggleLock,
                onShare = onShare,
                onShowFiles = onShowFiles,
                onTextChanged = onTextChanged,
                onCursorPositionChanged = onCursorPositionChanged,
                focusRequester = focusRequester,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

/**
 * Empty state for note editor when no note is selected
 */
@Composable
private fun NoteEditorEmptyState(
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "Select a note to edit",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
        )
    }
}

/**
 * Main note editor content
 */
@Composable
private fun NoteEditorContent(
    room: Room,
    connectionState: ConnectionState,
    fileEntries: List<FileEntry>,
    contentUpdates: SharedFlow<String>,
    remoteCursors: SharedFlow<Map<String, RemoteCursor>>,
    onToggleCollaboration: () -> Unit,
    onToggleLock: () -> Unit,
    onShare: () -> Unit,
    onShowFiles: () -> Unit,
    onTextChanged: (String, Int) -> Unit,
    onCursorPositionChanged: (Int) -> Unit,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier
) {
    // The header and metadata take their natural height, and the editor's weight(1f) gives it all
    // remaining height of the column.
    Column(
        modifier = modifier
    ) {
        // Header with title and toolbar
        NoteEditorHeader(
            room = room,
            connectionState = connectionState,
            fileEntries = fileEntries,
            onToggleCollaboration = onToggleCollaboration,
            onToggleLock = onToggleLock,
            onShare = onShare,
            onShowFiles = onShowFiles
        )

        // Metadata row
        NoteEditorMetadata(
            room = room,
            modifier = Modifier.padding(bottom = 8.dp)
        )

        // Editing is allowed unless a locked collaborative note is opened by a non-owner
        val canEdit = !room.isCollaborationEnabled ||
                room.tokenType == Role.OWNER ||
                !room.isReadOnly

        // Content area
        key(room.id) {
            // key(room.id) disposes and recreates the editor whenever the room id changes, so its
            // remembered state restarts from the new room's content rather than carrying over the
            // previous note's text. The local-change callback is a remembered no-op, so text
            // reaches the caller only through onEdit. onEdit is re-remembered whenever canEdit or
            // onTextChanged changes, which keeps the lambda from holding a stale permission. For
            // example, collaboration off gives canEdit true, and a VIEWER in a locked
            // collaborative room gives false.
            CollaborativeEditor(
                initialText = room.content,
                darkTheme = isDarkTheme(),
                isReadOnly = !canEdit,
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester),
                remoteTextUpdates = contentUpdates,
                remoteCursors = remoteCursors,
                onLocalChange = remember { { _: String -> } },
                onLocalCursorChange = onCursorPositionChanged,
                onEdit = remember(canEdit, onTextChanged) {
                    { text: String, position: Int ->
                        if (canEdit) {
                            // This is a second guard beside isReadOnly: when canEdit is false, any
                            // edit the editor still reports is dropped rather than sent to the
                            // caller.
                            onTextChanged(text, position)
                        }
                    }
                }
            )
        }
    }
}

/**
 * Header section with title and main action buttons
 */
@Composable
private fun NoteEditorHeader(
    room: Room,
    connectionState: ConnectionState,
    fileEntries: List<FileEntry>,
    onToggleCollaboration: () -> Unit,
    onToggleLock: () -> Unit,
    onShare: () -> Unit,
    onShowFiles: () -> Unit,
    modifier: Modifier = Modifier
) {
    // SpaceBetween pins the title to the left edge and the toolbar to the right edge of the
    // full-width row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Note title/preview
        val title = room.content
            .split("\\s+".toRegex())
            .take(3)
            .joinToString(" ")
            .let { if (it.isEmpty()) "Empty Note" else it }

        // The title is the first three whitespace-separated words of the content. For example,
        // "alpha beta gamma delta" gives "alpha beta gamma", which has 16 characters and is shown
        // whole. Anything over 20 characters is cut to 20 plus "...", so at most 23 characters
        // appear. Empty content splits to a single empty token and shows "Empty Note".
        Text(
            text = if (title.length > 20) title.take(20) + "..." else title,
            style = MaterialTheme.typography.titleLarge
        )

        // Action buttons
        NoteEditorToolbar(
            room = room,
            connectionState = connectionState,
            fileEntries = fileEntries,
            onToggleCollaboration = onToggleCollaboration,
            onToggleLock = onToggleLock,
            onShare = onShare,
            onShowFiles = onShowFiles
        )
    }
}

/**
 * Toolbar with action buttons
 */
@Composable
private fun NoteEditorToolbar(
    room: Room,
    connectionState: ConnectionState,
    fileEntries: List<FileEntry>,
    onToggleCollaboration: () -> Unit,
    onToggleLock: () -> Unit,
    onShare: () -> Unit,
    onShowFiles: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Only the label and the switch are always present; every later control appears only while
    // collaboration is enabled.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Collaboration toggle
        Text(
            text = "Collaboration",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(end = 8.dp)
        )

        // The switch ignores the new checked value and just calls the toggle, so its position
        // follows room.isCollaborationEnabled, not the user's tap; if the caller does not update the
        // room, the switch springs back.
        Switch(
            checked = room.isCollaborationEnabled,
            onCheckedChange = { onToggleCollaboration() },
            modifier = Modifier.padding(horizontal = 8.dp)
        )

        // Actions and connection status when collaborating
        if (room.isCollaborationEnabled) {
            // Lock button - only for owners
            if (room.tokenType == Role.OWNER) {
                // The lock button is shown only to owners. Its glyph and colour follow isReadOnly:
                // the error colour when locked and the primary colour otherwise.
                IconButton(
                    onClick = onToggleLock,
                    modifier = Modifier.size(32.dp)
                ) {
                    // Both glyphs are drawn from iconFont, and which one is used is chosen solely
                    // by isReadOnly.
                    Text(
                        text = if (room.isReadOnly) "\uf023" else "\uf09c",
                        fontFamily = iconFont,
                        color = if (room.isReadOnly) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                    )
                }
                // This spacer sits inside the owner branch, so non-owners get no extra gap before
                // the Share button.
                Spacer(modifier = Modifier.width(4.dp))
            }

            // Share Button
            IconButton(
                onClick = onShare,
                modifier = Modifier.size(32.dp)
            ) {
                // The label is plain text inside a 32dp icon button rather than an icon.
                Text(
                    text = "Share",
                    style = MaterialTheme.typography.labelSmall
                )
            }

            Spacer(modifier = Modifier.width(8.dp))

            // The arguments are positional, so their order must match FileManagementButton's
            // parameter order.
            FileManagementButton(
                onShowFiles,
                fileEntries,
            )

            Spacer(modifier = Modifier.width(8.dp))

            // Connection status indicator
            val statusColor = when (connectionState) {
                // The when is used as a value with no else branch, so Kotlin requires it to cover
                // every ConnectionState. Adding a state will stop compilation until a colour is
                // mapped here.
                ConnectionState.CONNECTED -> Color.Green
                ConnectionState.SYNCING -> Color.Yellow
                ConnectionState.CONNECTING -> Color.Blue
                ConnectionState.DISCONNECTED -> Color.Red
            }
            // The status is a 12dp coloured dot only, with no text, so the state is conveyed by
            // colour alone.
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .background(color = statusColor, shape = CircleShape)
            )
        }
    }
}

/**
 * Metadata section showing timestamps and status
 */
@Composable
private fun NoteEditorMetadata(
    room: Room,
    modifier: Modifier = Modifier
) {
    // The timestamp sits at the left and the badge group at the right, and badges appear in the
    // order imported, locked, viewer with 8dp gaps.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Last modified
        Text(
            text = "Last modified: ${room.lastModified.formatTimestamp()}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // Status indicators
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Imported note indicator
            if (room.isImported) {
                // The imported badge depends only on isImported and appears whether or not
                // collaboration is on.
                Surface(
                    color = MaterialTheme.colorScheme.tertiaryContainer,
                    shape = MaterialTheme.shapes.small
                ) {
                    NoteEditorComposables.importedLabel()
                }
            }

            // Locked note indicator
            if (room.isReadOnly && room.isCollaborationEnabled) {
                // The locked badge shows even to owners, who can still edit, because it checks
                // only isReadOnly and collaboration, not the role.
                Surface(
                    color = MaterialTheme.colorScheme.errorContainer,
                    shape = MaterialTheme.shapes.small
                ) {
                    NoteEditorComposables.readOnlyRow()
                }
            }

            // Read-only indicator
            if (room.tokenType == Role.VIEWER && room.isCollaborationEnabled) {
                // The viewer badge needs both the VIEWER role and collaboration, and it can appear
                // alongside the locked badge.
                Surface(
                    color = MaterialTheme.colorScheme.secondaryContainer,
                    shape = MaterialTheme.shapes.small
                ) {
                    NoteEditorComposables.viewerLabel()
                }
            }
        }
    }
}
