/*
 * Shows a clipboard item's bytes as an editable hex grid, with an offset column, sixteen hex cells
 * per row and an ASCII column, plus a hex-sequence search and Save/Cancel controls. loadContent
 * picks the bytes when the editor opens or on Reload. It reads from the item's first file path,
 * from a path held in its first format entry, or from the raw data or plain text, and turns
 * failures into readable message bytes. HexEditorComponent owns all state: the byte array, the
 * selected row and column, the search text, the matches and the current match index. It passes
 * this state down to HexRow, which builds one HexCell per byte. Cells report clicks, typed bytes
 * and navigation through callbacks that replace the whole array or move the selection, so every
 * edit flows up and recomposes the grid.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.ui.theme.primaryLight
import kotlinx.coroutines.delay
import java.io.File

/**
 * Keeps a working copy of the bytes in Compose state and never writes to the item itself. Saving,
 * by the button or Ctrl+S, calls onSave with the current array and then onCancel, so the caller's
 * cancel callback also serves as the close step after a save.
 */
@Composable
fun HexEditorComponent(
    item: ClipboardItem,
    onSave: (ByteArray) -> Unit,
    onCancel: () -> Unit
) {
    // Because of remember, loadContent runs only on first composition. A later change to item is
    // not picked up unless Reload is pressed. Edits always assign a new array here, and that
    // assignment is what triggers recomposition.
    val bytes = remember { mutableStateOf(loadContent(item)) }
    val isEditing = remember { mutableStateOf(false) }
    val pendingValue = remember { mutableStateOf<String?>(null) }
    // Selection is kept as (row, column) rather than as an offset, where offset = row *
    // bytesPerRow + column. For example, (2, 5) means offset 37, which is 0x25.
    val selection = remember { mutableStateOf<Pair<Int, Int>?>(null) } // row, col
    val searchText = remember { mutableStateOf("") }
    // Position within matches of the highlighted hit, or -1 when there are none. The scroll effect
    // at the end is keyed on it.
    val index = remember { mutableStateOf(-1) }
    // Start offsets of every occurrence of the searched sequence, ascending because the scan runs
    // left to right. Overlapping hits are all included.
    val matches = remember { mutableStateOf<List<Int>>(emptyList()) }
    val bytesPerRow = 16
    val listState = rememberLazyListState()
    // Remembered with both callbacks as keys, so the Ctrl+S handler and the Save button call the
    // current ones. bytes is read when the lambda runs, so the latest edits are what get saved.
    val saveAndClose = remember(onSave, onCancel) {
        {
            onSave(bytes.value)
            onCancel()
        }
    }

    // Debounced search for a hex byte sequence
    LaunchedEffect(searchText.value) {
        // The effect restarts whenever the text changes, which cancels the pending delay. The scan
        // therefore runs only 300 ms after typing stops. Fewer than two characters clears the
        // results at once.
        if (searchText.value.length >= 2) {
            delay(300)
            // The text is split into pairs and each pair is parsed as hex. Pairs that fail to
            // parse are dropped, and an odd trailing digit is read as a one-digit value. Example:
            // "4A0" becomes 0x4A, 0x00, and "4AZZ" becomes just 0x4A.
            val searchBytes = searchText.value.chunked(2)
                .mapNotNull { it.toIntOrNull(16)?.toByte() }.toByteArray()
            // If every pair was invalid, nothing is searched and the previous matches and index
            // stay as they were.
            if (searchBytes.isNotEmpty()) {
                val found = mutableListOf<Int>()
                val data = bytes.value
                // Compares a slice against the pattern at each start offset. Example: 5 data bytes
                // and a 2-byte pattern test offsets 0 through 3. When the pattern is longer than
                // the data, the range is empty and nothing is found.
                for (i in 0..data.size - searchBytes.size) {
                    if (data.sliceArray(i until i + searchBytes.size).contentEquals(searchBytes)) {
                        found.add(i)
                    }
                }
                matches.value = found
                // Points at the first hit so the view can scroll to it, or -1 when nothing was
                // found.
                index.value = if (found.isNotEmpty()) 0 else -1
            }
        } else {
            matches.value = emptyList()
            index.value = -1
        }
    }

    // The preview handler sees key events before focused descendants, so Ctrl+S saves even while a
    // cell's text field has focus. Every other key returns false and passes on.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .padding(16.dp)
            .onPreviewKeyEvent { event ->
                // Ctrl+S saves and closes
                if (event.type == KeyEventType.KeyDown && event.isCtrlPressed && event.key == Key.S) {
                    saveAndClose()
                    true
                } else {
                    false
                }
            }
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Hex Editor",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineMedium
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (item.filePaths?.isNotEmpty() == true ||
                    item.formatData.data.values.any { String(it, Charsets.UTF_8).startsWith("file://") }
                ) {
                    IconButton(onClick = { bytes.value = loadContent(item) }) {
                        Icon(Icons.Default.Refresh, contentDescription = "Reload")
                    }
                }

                // Search field
                OutlinedTextField(
                    value = searchText.value,
                    onValueChange = { searchText.value = it },
                    modifier = Modifier.width(200.dp),
                    textStyle = TextStyle(fontFamily = FontFamily.Monospace),
                    label = { Text("Search hex") },
                    singleLine = true
                )

                // The counter shows a 1-based position, so index 0 of 3 matches reads 1/3. The
                // arrows stop at both ends instead of wrapping around.
                if (matches.value.isNotEmpty()) {
                    Text(
                        "${index.value + 1}/${matches.value.size}",
                        modifier = Modifier.align(Alignment.CenterVertically),
                        style = MaterialTheme.typography.bodySmall
                    )
                    IconButton(onClick = { if (index.value > 0) index.value -= 1 }, enabled = index.value > 0) {
                        Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Previous match")
                    }
                    IconButton(onClick = { if (index.value < matches.value.size - 1) index.value += 1 }, enabled = index.value < matches.value.size - 1) {
                        Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Next match")
                    }
                }

                Button(
                    onClick = { saveAndClose() },
                    colors = ButtonDefaults.buttonColors(containerColor = primaryLight)
                ) { Text("Save") }
                // Cancel only calls the callback, so edits held in bytes are dropped with the
                // composable.
                OutlinedButton(onClick = onCancel) { Text("Cancel") }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Column {
                Text(
                    "Size: ${bytes.value.size} bytes",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // Only the first path is shown, which is the same one loadContent reads.
                item.filePaths?.firstOrNull()?.let { fileName ->
                    Text(
                        "File: $fileName",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Text(
                    "Click cells to edit • Type hex values • Tab/Enter to move • Arrow keys to navigate",
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Offset of the selected cell. Example: row 3, column 10 gives 3 * 16 + 10 = 58, shown
            // as 0x3A.
            selection.value?.let { (row, col) ->
                Text(
                    "Editing offset: 0x${Integer.toString(row * bytesPerRow + col, 16).uppercase()}",
                    color = primaryLight,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Column headers
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(horizontal = 8.dp, vertical = 4.dp)
        ) {
            Text(
                "Offset",
                modifier = Modifier.width(80.dp),
                style = TextStyle(
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace
                )
            )
            // Header labels use the same 32 dp widths and the same extra 8 dp gap after column 7
            // as HexRow. This keeps them aligned with the byte cells and splits each row into two
            // groups of eight.
            Row(modifier = Modifier.weight(1f)) {
                for (i in 0 until bytesPerRow) {
                    Text(
                        Integer.toString(i, 16).uppercase().padStart(2, '0'),
                        modifier = Modifier.width(32.dp),
                        style = TextStyle(
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace,
                            textAlign = TextAlign.Center
                        )
                    )
                    if (i == 7) Spacer(modifier = Modifier.width(8.dp))
                }
            }
            Spacer(modifier = Modifier.width(16.dp))
            // The ASCII column is 10 dp per byte, which matches the per-character width used in
            // HexRow.
            Text(
                "ASCII",
                modifier = Modifier.width((bytesPerRow * 10).dp),
                style = TextStyle(
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace
                )
            )
        }

        HorizontalDivider()

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .border(1.dp, MaterialTheme.colorScheme.outline),
            state = listState
        ) {
            // The row count rounds up so a partial last row still appears. Examples: 33 bytes give
            // (33 + 15) / 16 = 3 rows, 32 bytes give 2, and an empty array gives none.
            itemsIndexed((0 until (bytes.value.size + bytesPerRow - 1) / bytesPerRow).toList()) { _, row ->
                val onCellClick = remember { { r: Int, c: Int -> selection.value = Pair(r, c) } }
                val onByteChange = remember {
                    { r: Int, c: Int, value: Byte ->
                        val offset = r * bytesPerRow + c
                        // The array is copied and the copy is assigned. Changing an element in
                        // place would not notify the state, so the grid would not redraw. Offsets
                        // outside the array are ignored.
                        val arr = bytes.value.copyOf()
                        if (offset in arr.indices) {
                            arr[offset] = value
                            bytes.value = arr
                        }
                    }
                }
                // Moves to the next offset, wrapping across rows: from (0, 15), the next offset 16
                // gives (1, 0). At the last byte the selection stays where it is.
                val onNext = remember {
                    { r: Int, c: Int ->
                        val next = r * bytesPerRow + c + 1
                        if (next < bytes.value.size) {
                            selection.value = Pair(next / bytesPerRow, next % bytesPerRow)
                        }
                    }
                }
                // Mirror of onNext: from (1, 0) it moves to offset 15, which is (0, 15). At offset
                // 0 nothing changes.
                val onPrev = remember {
                    { r: Int, c: Int ->
                        val prev = r * bytesPerRow + c - 1
                        if (prev >= 0) {
                            selection.value = Pair(prev / bytesPerRow, prev % bytesPerRow)
                        }
                    }
                }
                HexRow(
                    data = bytes.value,
                    rowIndex = row,
                    bytesPerRow = bytesPerRow,
                    selection = selection.value,
                    matches = matches.value,
                    currentIndex = index.value,
                    onCellClick = onCellClick,
                    onByteChange = onByteChange,
                    onNext = onNext,
                    onPrev = onPrev
                )
            }
        }
    }

    // Scroll to the row of the current search match
    LaunchedEffect(index.value) {
        // Runs after the grid is composed and again whenever the index changes. The match offset
        // is mapped to its row, which is also its LazyColumn item index; for example, offset 40
        // scrolls to row 2.
        if (index.value >= 0 && matches.value.isNotEmpty()) {
            val offset = matches.value[index.value]
            val targetRow = offset / bytesPerRow
            listState.animateScrollToItem(targetRow)
        }
    }
}

/**
 * Draws one row: the hex offset, up to bytesPerRow cells, and the ASCII form of the same bytes.
 * After the end of data it adds empty 32 dp spacers so the columns stay aligned. It holds no state
 * and only turns each cell's column into (row, column) for the parent's callbacks.
 */
@Composable
private fun HexRow(
    data: ByteArray,
    rowIndex: Int,
    bytesPerRow: Int,
    selection: Pair<Int, Int>?,
    matches: List<Int>,
    currentIndex: Int,
    onCellClick: (Int, Int) -> Unit,
    onByteChange: (Int, Int, Byte) -> Unit,
    onNext: (Int, Int) -> Unit,
    onPrev: (Int, Int) -> Unit
) {
    Row(modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 8.dp, vertical = 2.dp)) {
        // The offset is padded to eight uppercase hex digits, so row 2 prints 00000020.
        Text(
            text = Integer.toString(rowIndex * bytesPerRow, 16).uppercase().padStart(8, '0'),
            modifier = Modifier.width(80.dp),
            style = TextStyle(
                color = Color.White,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace
            )
        )

        Row(modifier = Modifier.weight(1f)) {
            for (i in 0 until bytesPerRow) {
                val idx = rowIndex * bytesPerRow + i
                if (idx < data.size) {
                    val isSelected = selection == Pair(rowIndex, i)
                    // Only start offsets are in matches, so only the first byte of each multi-byte
                    // hit is highlighted.
                    val isMatch = matches.contains(idx)
                    // The range check keeps an index of -1 from being used to read matches.
                    val isCurrent = currentIndex in 0 until matches.size && matches[currentIndex] == idx

                    HexCell(
                        value = data[idx],
                        selected = isSelected,
                        match = isMatch,
                        current = isCurrent,
                        onClick = { onCellClick(rowIndex, i) },
                        onValue = { b -> onByteChange(rowIndex, i, b) },
                        onNext = { onNext(rowIndex, i) },
                        onPrev = { onPrev(rowIndex, i) }
                    )
                } else {
                    Spacer(modifier = Modifier.width(32.dp))
                }
                if (i == 7) Spacer(modifier = Modifier.width(8.dp))
            }
        }

        Spacer(modifier = Modifier.width(16.dp))

        Row(modifier = Modifier.width((bytesPerRow * 10).dp)) {
            for (i in 0 until bytesPerRow) {
                val idx = rowIndex * bytesPerRow + i
                if (idx < data.size) {
                    val b = data[idx]
                    // Only bytes 32 to 126 are drawn as characters. Everything else, including the
                    // negative signed bytes 0x80 to 0xFF, is drawn as a dot in the dimmer color.
                    val ch = if (b in 32..126) b.toInt().toChar().toString() else "·"
                    Text(
                        ch,
                        modifier = Modifier.width(10.dp),
                        style = TextStyle(
                            color = if (b in 32..126) {
                                MaterialTheme.colorScheme.onSurface
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    )
                }
            }
        }
    }
}

/**
 * One byte cell. When unselected, it shows the value as two uppercase hex digits. When selected,
 * it becomes a focused text field that starts empty: two hex digits commit the byte and advance,
 * and other keys drive navigation through the parent's callbacks.
 */
@Composable
private fun HexCell(
    value: Byte,
    selected: Boolean,
    match: Boolean,
    current: Boolean,
    onClick: () -> Unit,
    onValue: (Byte) -> Unit,
    onNext: () -> Unit,
    onPrev: () -> Unit
) {
    // Keyed on value and selected, so the buffer resets when the byte changes or the cell gains or
    // loses selection. A selected cell starts empty, so typing replaces the byte instead of
    // appending to it.
    val text = remember(value, selected) {
        mutableStateOf(if (selected) "" else value.toUByte().toString(16).uppercase().padStart(2, '0'))
    }
    val focusRequester = remember { FocusRequester() }

    // Focus is requested from an effect, after the text field carrying the requester has entered
    // the composition.
    LaunchedEffect(selected) {
        if (selected) {
            text.value = ""
            focusRequester.requestFocus()
        }
    }

    // Highlight priority is current match, then any match, then selection. A selected cell that is
    // also a match therefore shows the match color.
    val bg = when {
        current -> Color(0xFFFFEB3B).copy(alpha = 0.5f)
        match -> primaryLight.copy(alpha = 0.2f)
        selected -> primaryLight.copy(alpha = 0.3f)
        else -> Color.Transparent
    }
    Box(
        modifier = Modifier
            .width(32.dp)
            .height(20.dp)
            .background(bg)
            .clickable { onClick() }
            .padding(2.dp),
        contentAlignment = Alignment.Center
    ) {
        if (selected) {
            BasicTextField(
                value = text.value,
                onValueChange = { input ->
                    val clean = input.filter { it.isDigit() || it in 'A'..'F' || it in 'a'..'f' }
                        .uppercase()
                    if (clean.length <= 2) {
                        text.value = clean
                        if (clean.length == 2) {
                            // toIntOrNull(16) yields 0 to 255 and toByte keeps the low eight bits.
                            // "FF" is stored as -1 and displays again as FF through toUByte.
                            clean.toIntOrNull(16)?.toByte()?.let {
                                onValue(it)
                                onNext()
                            }
                        } else if (clean.length == 1) {
                            // A single digit is only committed on Enter or Tab
                            val partial = (clean + "0").toIntOrNull(16)?.toByte()
                            if (partial != null) {
                            }
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxSize()
                    .focusRequester(focusRequester)
                    .onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown) {
                            when (event.key) {
                                Key.Enter -> {
                                    // A single pending digit is taken as the high nibble, so "7"
                                    // then Enter stores 0x70. With an empty buffer, Enter only
                                    // advances and leaves the byte unchanged.
                                    if (text.value.length == 1) {
                                        (text.value + "0").toIntOrNull(16)?.toByte()?.let { onValue(it) }
                                    }
                                    onNext()
                                    true
                                }
                                Key.Tab -> {
                                    if (text.value.length == 1) {
                                        (text.value + "0").toIntOrNull(16)?.toByte()?.let { onValue(it) }
                                    }
                                    // Tab moves forward and Shift+Tab moves back, after the same
                                    // one-digit commit as Enter.
                                    if (event.isShiftPressed) {
                                        onPrev()
                                    } else {
                                        onNext()
                                    }
                                    true
                                }
                                Key.Escape -> {
                                    // Escape, Up and Down call onClick, which sets the selection
                                    // to this same cell. The keys are consumed, and the cell stays
                                    // selected.
                                    onClick()
                                    true
                                }
                                // Backspace and Left move back only when the buffer is empty.
                                // Otherwise they return false and the text field handles them
                                // itself. Right works the same way in the forward direction.
                                Key.Backspace -> if (text.value.isEmpty()) {
                                    onPrev()
                                    true
                                } else {
                                    false
                                }
                                Key.DirectionLeft -> if (text.value.isEmpty()) {
                                    onPrev()
                                    true
                                } else {
                                    false
                                }
                                Key.DirectionRight -> if (text.value.isEmpty()) {
                                    onNext()
                                    true
                                } else {
                                    false
                                }
                                Key.DirectionUp -> {
                                    onClick()
                                    true
                                }
                                Key.DirectionDown -> {
                                    onClick()
                                    true
                                }
                                else -> false
                            }
                        } else {
                            false
                        }
                    },
                textStyle = TextStyle(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.Center
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                singleLine = true
            )
        } else {
            // toUByte makes negative bytes print as 80 to FF instead of with a minus sign.
            Text(
                value.toUByte().toString(16).uppercase().padStart(2, '0'),
                style = TextStyle(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.Center
                )
            )
        }
    }
}

/**
 * Chooses where the bytes come from: the first file path if there is one, otherwise the first
 * format entry, otherwise the plain text. An entry whose text looks like a file URI, a drive or
 * UNC path, or a single-line absolute Unix path is read as a file. Any other entry is returned as
 * its raw bytes. Any exception becomes its message encoded as bytes, so the editor always receives
 * an array.
 */
private fun loadContent(item: ClipboardItem): ByteArray {
    return try {
        when {
            !item.filePaths.isNullOrEmpty() -> loadFile(item.filePaths.first())
            item.formatData.data.isNotEmpty() -> {
                // Which entry counts as primary depends on the map's iteration order.
                val primaryData = item.formatData.data.values.firstOrNull()
                if (primaryData != null) {
                    // String(bytes) decodes with the platform default charset. If decoding throws,
                    // the return in the catch leaves loadContent itself with the raw bytes.
                    val content = try {
                        String(primaryData)
                    } catch (e: Exception) {
                        return primaryData
                    }
                    if (content.startsWith("file://")) {
                        // A file URI that contains fileid is not opened. A readable message is
                        // returned as the content instead.
                        if (content.contains("fileid")) {
                            "Collaboration file reference: $content\n(File content not available for hex editing)".toByteArray()
                        } else {
                            loadFile(content.removePrefix("file://"))
                        }
                    } else if ((Regex("^[A-Za-z]:\\\\.*").matches(content) || content.startsWith("\\\\")) && content.length < 1000) {
                        // Windows drive or network path
                        loadFile(content)
                    } else if (content.startsWith("/") && content.length < 1000 && !content.contains("\n")) {
                        // Absolute Unix path
                        loadFile(content)
                    } else {
                        // Text that matches none of the path shapes, including long or multi-line
                        // text, is edited as the original raw bytes rather than as the decoded
                        // string.
                        primaryData
                    }
                } else {
                    item.plainText.toByteArray()
                }
            }
            else -> item.plainText.toByteArray()
        }
    } catch (e: Exception) {
        "Error loading data: ${e.message}".toByteArray()
    }
}

/**
 * Reads a file by path and returns its bytes. When the file is missing, is not a regular file, is
 * over the size limit or cannot be read, it returns a text report as bytes so the editor displays
 * it. Most reports include path-resolution details and the working directory.
 */
private fun loadFile(path: String): ByteArray {
    return try {
        val cleanPath = path.removePrefix("file://").removePrefix("file:///").trim()
            .let { if (File.separatorChar == '\\' && Regex("^/[A-Za-z]:").containsMatchIn(it)) it.removePrefix("/") else it }
        // Slashes are replaced with the platform separator, so forward-slash paths also resolve on
        // Windows.
        val normalizedPath = cleanPath.replace("/", File.separator)
        val file = File(normalizedPath)
        val exists = file.exists()
        val isFile = file.isFile
        val isDirectory = file.isDirectory
        val absolutePath = file.absolutePath
        // Resolving the canonical path may throw. A failure here becomes text in the report
        // instead of aborting the load.
        val canonicalPath = try {
            file.canonicalPath
        } catch (e: Exception) {
            "Error: ${e.message}"
        }
        val parentExists = file.parentFile?.exists() ?: false
        val debugInfo = """
            Debug Info:
            Original path: $path
            Cleaned path: $normalizedPath
            File exists: $exists
            File is file: $isFile
            File is directory: $isDirectory
            File absolute path: $absolutePath
            File canonical path: $canonicalPath
            Parent directory exists: $parentExists
            Current working directory: ${System.getProperty("user.dir")}
            
        """.trimIndent()
        when {
            !file.exists() -> "$debugInfo\nFile not found: $normalizedPath".toByteArray()
            !file.isFile -> "$debugInfo\nNot a file (might be directory): $normalizedPath".toByteArray()
            // The limit is 10 * 1024 * 1024 = 10,485,760 bytes, and larger files are not read at
            // all.
            file.length() > 10 * 1024 * 1024 -> "File too large for hex editor: ${file.length()} bytes\n(Maximum: 10MB)\nPath: $normalizedPath".toByteArray()
            else -> try {
                // readBytes loads the whole file into memory, and the size check above bounds how
                // much that can be.
                file.readBytes()
            } catch (e: Exception) {
                "$debugInfo\nFailed to read file content: ${e.message}".toByteArray()
            }
        }
    } catch (e: Exception) {
        "Failed to load file: ${e.message}\nOriginal path: $path".toByteArray()
    }
}
