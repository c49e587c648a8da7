package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import biz.torsano.clipboard.domain.model.RemoteCursor
import biz.torsano.clipboard.ui.theme.isDarkTheme
import kotlinx.coroutines.flow.Flow

/**
 * A collaborative code editor that syncs with other users in real-time.
 */
@Composable
fun CollaborativeEditor(
    initialText: String = "",
    language: String = "kotlin",
    modifier: Modifier = Modifier,
    isReadOnly: Boolean = false,
    darkTheme: Boolean = isDarkTheme(),
    showLineNumbers: Boolean = true,
    /** Text documents delivered by the backend. */
    remoteTextUpdates: Flow<String>,
    remoteCursors: Flow<Map<String, RemoteCursor>>,
    /** Called with the new text when the user edits it. */
    onLocalChange: (String) -> Unit = {},
    /** Called with the caret position when only the selection moves. */
    onLocalCursorChange: (Int) -> Unit = {},
    /** Called with the new text and caret position when the user edits the text. */
    onEdit: (String, Int) -> Unit,
    textStyle: TextStyle = TextStyle(
        color = if (darkTheme) Color.White else Color.Black,
        fontSize = 14.sp,
        fontFamily = FontFamily.Monospace,
    ),
    lineNumberStyle: TextStyle = TextStyle(
        color = Color.Gray,
        fontSize = 14.sp,
        fontFamily = FontFamily.Monospace,
        textAlign = TextAlign.End,
    ),
) {
    val textState = remember { mutableStateOf(TextFieldValue(initialText)) }
    var text by textState

    // True while an update is being applied or forwarded.
    // Suppresses handling of onValueChange in the meantime.
    val applyingRemoteState = remember { mutableStateOf(false) }
    var applyingRemote by applyingRemoteState

    val liveRemoteCursors by remoteCursors.collectAsState(initial = emptyMap())

    // Tracks if we have already loaded the initial text from the backend; later texts keep the
    // caret mapped onto the new text.
    val hasLoadedInitialText = remember { mutableStateOf(false) }

    // Collect remote text updates from the backend: the first load and every later remote change.
    LaunchedEffect(Unit) {
        remoteTextUpdates.collect(TextChangeCollector(applyingRemoteState, textState, hasLoadedInitialText))
    }

    SyntaxHighlightingEditor(
        initialText,
        value = text,
        onValueChange = { newValue ->
            if (!applyingRemote) {
                // Both comparisons use the previous state, so they must run before the state is
                // replaced below.
                val textChanged = text.text != newValue.text
                val selectionChanged = text.selection != newValue.selection

                // Clamp cursor position to be within the new text length
                val newSelection = TextRange(
                    newValue.selection.start.coerceIn(0, newValue.text.length),
                    newValue.selection.end.coerceIn(0, newValue.text.length)
                )

                // A copy is made only when clamping moved an end, otherwise the incoming value is
                // reused as is.
                val clampedNewValue = if (newSelection != newValue.selection) {
                    newValue.copy(selection = newSelection)
                } else {
                    newValue
                }

                text = clampedNewValue

                // A text edit reports through both callbacks; a selection-only change reports only
                // the caret, and neither fires when nothing changed.
                if (textChanged) {
                    // Text was modified → commit the edit.
                    applyingRemote = true
                    // The unclamped value is reported here, while the clamped copy is what gets
                    // stored as editor state.
                    onLocalChange(newValue.text)
                    onEdit(newValue.text, newValue.selection.start)
                    applyingRemote = false
                } else if (selectionChanged) {
                    // Selection-only change (navigation, click, drag) → push cursor position.
                    onLocalCursorChange(newValue.selection.start)
                }
            }
        },
        language = language,
        modifier = modifier.fillMaxSize(),
        isReadOnly = isReadOnly,
        darkTheme = darkTheme,
        showLineNumbers = showLineNumbers,
        textStyle = textStyle,
        lineNumberStyle = lineNumberStyle,
        overlay = { layout ->
            key(liveRemoteCursors.hashCode()) {
                liveRemoteCursors.forEach { (_, cursor) ->
                    val textLength = layout.layoutInput.text.text.length
                    // Cursors outside the laid-out text are skipped, since the layout queries
                    // below expect an offset within the text.
                    if (cursor.position in 0..textLength) {
                        // Offsets equal to the text length are valid and place the indicator after
                        // the last character.
                        val safeOffset = cursor.position.coerceIn(0, textLength)
                        val line = layout.getLineForOffset(safeOffset)
                        val x = layout.getHorizontalPosition(safeOffset, false)
                        val y = layout.getLineTop(line)
                        RemoteCursorIndicator(
                            offset = Offset(x, y),
                            color = cursor.color,
                            name = cursor.name,
                        )
                    }
                }
            }
        },
    )
}

/**
 * Maps a caret offset in [old] to the corresponding offset in [new].
 */
fun mapOffset(old: String, new: String, offset: Int): Int {
    if (old == new) return offset
    // An offset at or past the old end always maps to the new end, so a caret at the end stays
    // there after appending.
    if (offset >= old.length) return new.length
    if (offset == 0) return 0

    val prefix = old.commonPrefixWith(new).length
    if (offset <= prefix) return offset

    // The suffix is measured over the whole strings and capped so it never overlaps the prefix
    // when one string contains repeated text.
    val suffix = minOf(old.commonSuffixWith(new).length, minOf(old.length, new.length) - prefix)
    val oldSuffixStart = old.length - suffix
    val newSuffixStart = new.length - suffix

    // Offsets in the shared tail keep their distance from the end of the string.
    if (offset >= oldSuffixStart) {
        return newSuffixStart + (offset - oldSuffixStart)
    }

    // Middle of changed block - interpolate
    val oldLen = oldSuffixStart - prefix
    val newLen = newSuffixStart - prefix
    // An empty old block means the offset cannot lie strictly inside it, so it falls back to the
    // start of the change.
    if (oldLen == 0) return prefix
    val ratio = (offset - prefix).toFloat() / oldLen
    // Inside the changed block the offset is scaled by the ratio of new to old block length. For
    // example, with prefix 2, old block 4 and new block 8, offset 4 gives 2 + (0.5 * 8) = 6.
    return (prefix + (ratio * newLen).toInt()).coerceIn(0, new.length)
}

@Composable
fun RemoteCursorIndicator(
    offset: Offset,
    color: Color,
    name: String,
) {
    val density = LocalDensity.current
    // The layout offsets are in pixels and must be converted to dp before use in Modifier.offset.
    Box(
        modifier = Modifier.offset(
            x = with(density) { offset.x.toDp() },
            y = with(density) { offset.y.toDp() },
        )
    ) {
        // Caret line
        Canvas(
            modifier = Modifier
                .width(2.dp)
                .height(18.dp)
        ) {
            // The stroke runs the full canvas height at x = 0, so its left half is clipped or
            // drawn outside the 2 dp box.
            drawLine(
                color = color,
                start = Offset(0f, 0f),
                end = Offset(0f, size.height),
                strokeWidth = 2.dp.toPx(),
            )
        }
        // Name label above the caret
        Surface(
            modifier = Modifier.offset(y = (-20).dp),
            shape = MaterialTheme.shapes.extraSmall,
            color = color.copy(alpha = 0.5f),
            tonalElevation = 2.dp,
        ) {
            Text(
                text = name,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
                color = contrastColor(color),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Returns white for dark colors and black for light ones.
 */
fun contrastColor(color: Color): Color {
    val argb = color.toArgb()
    // Weighted sum of the red, green and blue channels, scaled to 0..1. For example, pure red
    // gives 0.299, which is below 0.5 and so yields white.
    val luminance = (0.299 * ((argb shr 16) and 0xFF) + 0.587 * ((argb shr 8) and 0xFF) + 0.114 * (argb and 0xFF)) / 255
    return if (luminance < 0.5) Color.White else Color.Black
}
