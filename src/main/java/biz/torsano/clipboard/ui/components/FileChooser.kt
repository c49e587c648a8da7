/*
 * Renders a tab for encrypted safes as two equal panes: the left one lists the safes, and the
 * right one shows the contents of the selected safe. A safe counts as unlocked only when the
 * session map holds an entry under its id that has not expired. Both panes run that same check, so
 * they agree on lock state. The right pane keeps its dialog flags and item list in local Compose
 * state and reads items through the service only while the safe is unlocked. After every add,
 * update or delete that succeeds, it fetches the whole item list again and replaces its copy. The
 * caller owns the safe list, the selection and the session map, and this code only reads them.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import biz.torsano.clipboard.domain.model.Safe
import biz.torsano.clipboard.domain.model.SafeItem
import biz.torsano.clipboard.domain.services.ClipboardSafeService
import biz.torsano.clipboard.icons.iconFont
import kotlinx.coroutines.launch

/**
 * Passes the selection and the service only to the content pane; the list pane gets just the
 * callbacks for selecting, adding and locking.
 */
@Composable
fun SafesTab(
    safes: List<Safe>,
    unlocked: Map<String, ClipboardSafeService.SafeSession>,
    service: ClipboardSafeService?,
    selected: Safe?,
    onSelect: (Safe) -> Unit,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Both children take weight 1f, so they split the width evenly. For example, a 1000dp row
    // gives each pane 500dp before its own 16dp padding.
    Row(modifier.fillMaxSize()) {
        SafesList(
            safes = safes,
            unlocked = unlocked,
            onSelect = onSelect,
            onAdd = onAdd,
            onLock = { service?.lockSafe(it.id) },
            modifier = Modifier.weight(1f).fillMaxHeight().padding(16.dp)
        )

        // A selected safe that has since been deleted counts as no selection.
        SafeContentArea(
            selected = selected?.takeIf { s -> safes.any { it.id == s.id } },
            unlocked = unlocked,
            service = service,
            modifier = Modifier.weight(1f).fillMaxHeight().padding(16.dp)
        )
    }
}

@Composable
private fun SafesList(
    safes: List<Safe>,
    unlocked: Map<String, ClipboardSafeService.SafeSession>,
    onSelect: (Safe) -> Unit,
    onAdd: () -> Unit,
    onLock: (Safe) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier) {
        Text(
            text = "Encrypted Safes",
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        Text(
            text = "Store passwords, documents, and sensitive files securely",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(bottom = 16.dp)
        )
        // onAdd is used only in this branch, so the create button appears only while there are no
        // safes.
        if (safes.isEmpty()) {
            SafesEmptyState(onAdd, Modifier.fillMaxSize())
        } else {
            SafesGrid(
                safes = safes,
                unlocked = unlocked,
                onSelect = onSelect,
                onLock = onLock,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

@Composable
private fun SafesEmptyState(onAdd: () -> Unit, modifier: Modifier = Modifier) {
    // The column fills its parent and centres its content both ways, so the empty state sits in
    // the middle of the list pane.
    Column(
        modifier = modifier.padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Lock glyph from the icon font
        Text(
            text = "\uf023",
            style = MaterialTheme.typography.displayMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
            fontFamily = iconFont,
            modifier = Modifier.padding(bottom = 16.dp)
        )
        Text(
            text = "No safes yet",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        Text(
            text = "Create your first safe to store passwords,\ncredit cards, documents, and other sensitive items",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(bottom = 24.dp)
        )
        Button(onClick = onAdd, modifier = Modifier.padding(8.dp)) {
            Text("Create Safe")
        }
    }
}

@Composable
private fun SafesGrid(
    safes: List<Safe>,
    unlocked: Map<String, ClipboardSafeService.SafeSession>,
    onSelect: (Safe) -> Unit,
    onLock: (Safe) -> Unit,
    modifier: Modifier = Modifier
) {
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Both conditions are needed for the unlocked flag. A safe with no entry in the map is
        // locked, and so is a safe whose entry reports isExpired, even though the key is present.
        items(safes) { safe ->
            val isUnlocked = unlocked.containsKey(safe.id) && !unlocked[safe.id]!!.isExpired
            SafeCard(
                safe,
                isUnlocked,
                { onSelect(it) },
                { onLock(it) },
                Modifier.fillMaxWidth()
            )
        }
    }
}

@Composable
private fun SafeContentArea(
    selected: Safe?,
    unlocked: Map<String, ClipboardSafeService.SafeSession>,
    service: ClipboardSafeService?,
    modifier: Modifier = Modifier
) {
    // With nothing selected, only the placeholder is composed, so no editor state or loading
    // effect exists yet.
    if (selected == null) {
        SafeContentEmptyState(modifier)
    } else {
        // Repeats the lock check from the list, so an expired session shows the locked panel here
        // even though its key is still in the map.
        val isUnlocked = unlocked.containsKey(selected.id) && !unlocked[selected.id]!!.isExpired
        key(selected.id) { SafeContentEditor(selected, isUnlocked, service, modifier) }
    }
}

@Composable
private fun SafeContentEmptyState(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .background(
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
                MaterialTheme.shapes.medium
            )
            .padding(32.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "\uf13e",
                style = MaterialTheme.typography.displaySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                fontFamily = iconFont,
                modifier = Modifier.padding(bottom = 16.dp)
            )
            Text(
                text = "Select a safe to view its contents",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
            Text(
                text = "Safe items will appear here when you unlock a safe",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}

/**
 * Holds the editor's state and works out which of the locked panel, the item view and the three
 * dialogs to compose from the current values of that state.
 */
@Composable
private fun SafeContentEditor(
    safe: Safe,
    isUnlocked: Boolean,
    service: ClipboardSafeService?,
    modifier: Modifier = Modifier
) {
    // Each value is remembered without keys, so it survives recomposition for as long as this
    // composable stays at the same place in the tree.
    var showAddDialog by remember { mutableStateOf(false) }
    // This single value serves two purposes: it is the item shown in the edit dialog, and it is
    // the target of the delete confirmation.
    var editingItem by remember { mutableStateOf<SafeItem?>(null) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // Starts empty; the effect below fills it, and so does each successful mutation.
    var items by remember { mutableStateOf(emptyList<SafeItem>()) }
    // Coroutines launched here are cancelled when the editor leaves the composition, which stops
    // any fetch or mutation that is still waiting.
    val scope = rememberCoroutineScope()

    // Load the safe's items whenever the safe or its lock state changes
    LaunchedEffect(safe.id, isUnlocked) {
        // A locked safe or a null service skips the fetch. A failed fetch leaves the current list
        // in place, because only onSuccess assigns it.
        if (isUnlocked && service != null) {
            service.getSafeItems(safe.id).onSuccess { items = it }
        }
    }

    if (!isUnlocked) {
        // The dialog checks further down still run on this branch, because they depend only on
        // their own flags and not on the lock state.
        SafeLockedState(safe, modifier)
    } else {
        SafeUnlockedContent(
            safe,
            items,
            { showAddDialog = true },
            { service?.deleteSafe(safe.id) },
            { editingItem = it },
            {
                // The item is set before the flag because the confirmation dialog needs both to
                // show. Since editingItem is now non-null, the edit dialog is composed as well.
                editingItem = it
                showDeleteConfirm = true
            },
            modifier
        )
    }

    // The dialog is closed at once inside the confirm callback, before the coroutine starts, so it
    // never waits for the service.
    if (showAddDialog) {
        AddSafeItemDialog(
            { title, type, content ->
                showAddDialog = false
                scope.launch {
                    if (service != null) {
                        // The list is fetched again only after the add succeeds. If either call
                        // fails, nothing changes on screen.
                        service.addSafeItem(safe.id, title, type, content).onSuccess {
                            service.getSafeItems(safe.id).onSuccess { items = it }
                        }
                    }
                }
            },
            { showAddDialog = false }
        )
    }

    // The edit dialog stays open for as long as an item is being edited. On save it closes only
    // after the update succeeds, so a failed update leaves it open.
    editingItem?.let { item ->
        SafeItemViewDialog(
            item,
            { title, content ->
                scope.launch {
                    if (service != null) {
                        // Clears the edit target and then fetches again, so the dialog closes and
                        // the list shows the new title and content.
                        service.updateSafeItem(item.id, title, content).onSuccess {
                            editingItem = null
                            service.getSafeItems(safe.id).onSuccess { items = it }
                        }
                    }
                }
            },
            { showDeleteConfirm = true },
            { editingItem = null }
        )
    }

    // Both the flag and the item must be set. For example, for an item titled Bank the message
    // reads: Are you sure you want to delete "Bank"? This action cannot be undone.
    if (showDeleteConfirm && editingItem != null) {
        ConfirmDialog(
            "Delete Item",
            "Are you sure you want to delete \"" + editingItem!!.title + "\"? This action cannot be undone.",
            {
                scope.launch {
                    // Reads editingItem again when the coroutine runs, not when the button was
                    // pressed. If it has been cleared by then, no delete is sent.
                    editingItem?.let { item ->
                        if (service != null) {
                            // The flags are reset only when the delete succeeds, which closes both
                            // dialogs together; after a failure both stay open.
                            service.deleteSafeItem(item.id).onSuccess {
                                editingItem = null
                                showDeleteConfirm = false
                                service.getSafeItems(safe.id).onSuccess { items = it }
                            }
                        }
                    }
                }
            },
            {
                // Cancelling clears the item too, so the edit dialog behind the confirmation also
                // closes.
                showDeleteConfirm = false
                editingItem = null
            }
        )
    }
}

@Composable
private fun SafeLockedState(safe: Safe, modifier: Modifier = Modifier) {
    // Drawn the same way as the other placeholders, but on a faded error-container background so
    // that it stands apart from an empty item list.
    Box(
        modifier = modifier
            .background(
                MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.3f),
                MaterialTheme.shapes.medium
            )
            .padding(32.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "\uf023",
                style = MaterialTheme.typography.displaySmall,
                color = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.7f),
                fontFamily = iconFont,
                modifier = Modifier.padding(bottom = 16.dp)
            )
            Text(
                text = "Safe is locked",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onErrorContainer,
                textAlign = TextAlign.Center
            )
            Text(
                text = "Click on the safe again to unlock it",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.7f),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}

@Composable
private fun SafeUnlockedContent(
    safe: Safe,
    items: List<SafeItem>,
    onAddItem: () -> Unit,
    onDeleteSafe: () -> Unit,
    onItemClick: (SafeItem) -> Unit,
    onItemDelete: (SafeItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // Puts the header row above the item area, which fills the rest of the pane.
    Column(modifier) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(
                    text = safe.name,
                    style = MaterialTheme.typography.headlineSmall
                )
                // A blank description is left out entirely instead of being drawn as an empty
                // line.
                if (safe.description.isNotBlank()) {
                    Text(
                        text = safe.description,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // The two buttons share a fixed 36dp height so that they line up beside the title.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onAddItem, modifier = Modifier.height(36.dp)) {
                    Text("Add Item")
                }
                OutlinedButton(onClick = onDeleteSafe, modifier = Modifier.height(36.dp)) {
                    Text("Delete Safe")
                }
            }
        }
        // Chooses between the empty placeholder and the list based only on the current items
        // state; this view never fetches anything itself.
        if (items.isEmpty()) {
            SafeItemsEmptyState(Modifier.fillMaxSize())
        } else {
            SafeItemsList(items, onItemClick, onItemDelete, Modifier.fillMaxSize())
        }
    }
}

@Composable
private fun SafeItemsEmptyState(modifier: Modifier = Modifier) {
    // Uses the same faded surface-variant background as the list below, so the area keeps its look
    // whether it is empty or filled.
    Box(
        modifier = modifier
            .background(
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
                MaterialTheme.shapes.medium
            )
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "\uf15c",
                style = MaterialTheme.typography.displaySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                fontFamily = iconFont,
                modifier = Modifier.padding(bottom = 16.dp)
            )
            Text(
                text = "No items in this safe yet",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
            Text(
                text = "Add passwords, notes, files, and other sensitive items",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}

@Composable
private fun SafeItemsList(
    items: List<SafeItem>,
    onItemClick: (SafeItem) -> Unit,
    onItemAction: (SafeItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // The background is applied before the padding, so the tint covers the whole list area and the
    // cards sit 8dp inside it.
    LazyColumn(
        modifier = modifier
            .background(
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
                MaterialTheme.shapes.medium
            )
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Passes each card's two callbacks straight through. The editor binds the second one to
        // its delete handler, which opens the confirmation dialog.
        items(items) { item ->
            SafeItemCard(
                item,
                { onItemClick(it) },
                { onItemAction(it) }
            )
        }
    }
}
