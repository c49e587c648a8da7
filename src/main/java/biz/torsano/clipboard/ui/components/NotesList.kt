/*
 * Draws the scratch pad's notes pane: a search field bound to the caller's searchText, then either
 * an empty-state message or a lazy list of notes keyed by room id. Each row is drawn by
 * ScratchPadItemView. A row shows a one-line preview taken from the note's first non-blank line,
 * the last-modified time and its badges. The caller owns the search text, the selection, both
 * focus requesters and the list scroll state, and gets clicks, deletes and create requests back
 * through callbacks.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import biz.torsano.clipboard.domain.model.Room
import biz.torsano.clipboard.domain.services.StartupSettingsService
import java.time.format.DateTimeFormatter

/**
 * Shows minutes on a 24-hour clock with no seconds; for example, 9:05 in the evening prints as
 * 21:05.
 */
private val itemDateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/**
 * The notes pane of the scratch pad: a search field, the notes (newest first) and, with no notes,
 * a button that creates one.
 */
@Composable
fun NotesList(
    items: List<Room>,
    selectedItem: Room?,
    searchText: String,
    isLoading: Boolean,
    isVisible: Boolean,
    onSearchTextChange: (String) -> Unit,
    onItemClick: (Room, Int) -> Unit,
    onCreateNew: () -> Unit,
    focusRequester: FocusRequester,
    searchFocusRequester: FocusRequester,
    listState: LazyListState,
    settingsService: StartupSettingsService,
    onDelete: (Room) -> Unit,
    modifier: Modifier = Modifier
) {
    // The pane has a fixed width of 260dp. The focusRequester modifier comes before focusable so
    // the caller's requester attaches to this focus target, and the pane itself can take focus
    // apart from the search field.
    Column(
        modifier = modifier
            .width(260.dp)
            .fillMaxHeight()
            .padding(8.dp)
            .focusRequester(focusRequester)
            .focusable()
    ) {
        // The field only shows and reports the text; the list below draws whatever items the
        // caller passes.
        OutlinedTextField(
            value = searchText,
            onValueChange = onSearchTextChange,
            placeholder = NotesListSingletons.searchNotesLambda,
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(searchFocusRequester)
        )

        // The empty state is shown only once loading is over. While loading with no items, the
        // list branch runs and shows just the loading item.
        if (items.isEmpty() && !isLoading) {
            Box(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                // An empty search with no items means no notes exist, so a create button is
                // offered. With a search typed, an empty result only means nothing matched.
                if (searchText.isEmpty()) {
                    Button(onClick = onCreateNew, content = NotesListSingletons.createNoteLambda)
                } else {
                    Text(
                        text = "No notes found",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        } else {
            // Uses the caller's listState, so the caller can read and change the scroll position.
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 8.dp)
            ) {
                // Keys rows by room.id so a row keeps its place and state when the list is
                // reordered. Ids must be unique, because the lazy list rejects a key that is used
                // twice.
                itemsIndexed(items, key = { _, room -> room.id }) { index, room ->
                    ScratchPadItemView(
                        room = room,
                        isSelected = room.id == selectedItem?.id,
                        onClick = ItemInvokeAction(onItemClick, room, index),
                        onDelete = { onDelete(room) }
                    )
                }
                // Appends the loading item after the notes, so notes already loaded stay visible
                // while more arrive.
                if (isLoading) {
                    item(content = NotesListSingletons.boxLambda)
                }
            }
        }
    }
}

/**
 * One note in the list: the start of its text, when it was last changed, its badges and the
 * delete button.
 */
@Composable
fun ScratchPadItemView(
    room: Room,
    isSelected: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Selection is decided by the caller comparing ids, so a changed copy of the same note still
    // shows as selected. A null selectedItem selects no row.
    Surface(
        color = if (isSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
        shape = MaterialTheme.shapes.small,
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .clickable(onClick = onClick)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets the text column take the width the delete button leaves free, so
            // long previews are ellipsised instead of pushing the button out.
            Column(modifier = Modifier.weight(1f)) {
                // Takes the first non-blank line, trimmed. For example, content "\n   shopping
                // list  \nmilk" gives "shopping list". Empty or all-blank content gives null, and
                // the title is shown instead.
                val preview = room.content.lineSequence().firstOrNull { it.isNotBlank() }?.trim()
                Text(
                    text = if (preview.isNullOrEmpty()) room.title else preview,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The formatter prints hours and minutes, so lastModified must carry a time of
                    // day; a date-only value would make format throw.
                    Text(
                        text = room.lastModified.format(itemDateFormatter),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Adds a small green dot beside the time for notes with collaboration on.
                    if (room.isCollaborationEnabled) {
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .background(Color.Green, CircleShape)
                        )
                    }
                }
                // Imported notes get an extra badge on its own line under the time row.
                if (room.isImported) {
                    Surface(
                        color = MaterialTheme.colorScheme.tertiaryContainer,
                        shape = MaterialTheme.shapes.small,
                        content = ScratchPadItemViewSingletons.itemLabelLambda
                    )
                }
            }
            // The icon button takes its own clicks, so deleting a note does not also select it.
            IconButton(onClick = onDelete, modifier = Modifier.size(32.dp), content = ScratchPadItemViewSingletons.itemIconLambda)
        }
    }
}
