/*
 * Provides a line-by-line text search that returns absolute and per-line match positions, plus the
 * change handler for an editor whose state lives in Compose MutableState holders. findMatches
 * walks the lines of the text, keeps a running offset so each hit can be reported both as a
 * position in the whole text and as a line and column, and logs per-line errors and continues past
 * them. onEditorChange hands a new editor value to the caller or to local state, reports text and
 * cursor changes, and then uses the stored layout and bounds to launch scroll adjustments that
 * keep the cursor in view.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.b.bn
import androidx.compose.d.g.g
import androidx.compose.d.w.ac
import androidx.compose.d.w.af
import androidx.compose.d.w.b.E
import androidx.compose.runtime.MutableState
import biz.torsano.clipboard.icons.CunningLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Finds all occurrences of a search query in the given text.
 * Supports regular expressions, case sensitivity, and whole word matching.
 * 
 * @param text The text to search within
 * @param query The search term to find
 * @param isCaseSensitive Whether the search should be case sensitive
 * @param isWholeWord Whether to match whole words only
 * @param isRegex Whether the query should be treated as a regular expression
 * @return List of SearchResult objects representing all matches
 */
fun findMatches(
    text: String,
    query: String,
    isCaseSensitive: Boolean,
    isWholeWord: Boolean,
    isRegex: Boolean
): List<SearchResult> {
    // An empty query or text returns an empty list straight away; this also guarantees a non-empty
    // query for the scan loop below.
    if (query.isEmpty() || text.isEmpty()) {
        return emptyList()
    }
    
    val results = mutableListOf<SearchResult>()
    val lines = text.lines()
    
    try {
        // Regex mode does not apply isWholeWord; any word boundary has to be written into the
        // pattern itself.
        if (isRegex) {
            // Handle regex search
            val regexOptions = if (isCaseSensitive) {
                emptySet()
            } else {
                setOf(RegexOption.IGNORE_CASE)
            }
            
            try {
                // A pattern that fails to compile throws here and is caught by the outer handler
                // below, so the result is an empty list.
                val regex = Regex(query, regexOptions)
                var textPos = 0
                
                lines.forEachIndexed { lineIndex, line ->
                    try {
                        val lineResults = regex.findAll(line)
                        lineResults.forEach { matchResult ->
                            val startPos = textPos + matchResult.range.first
                            // range.last is inclusive, so adding one gives an exclusive end that
                            // matches the end used in plain mode.
                            val endPos = textPos + matchResult.range.last + 1
                            results.add(
                                SearchResult(
                                    startPos,
                                    endPos,
                                    lineIndex + 1,
                                    matchResult.range.first + 1,
                                    line
                                )
                            )
                        }
                    } catch (e: Exception) {
                        CunningLogger.factory.getLogger("BaseEditor").warn("Error processing line $lineIndex: ${e.message}")
                        // Continue with next line instead of failing
                    }
                    // The offset advances even when a line threw, so positions on later lines stay
                    // aligned.
                    textPos += line.length + 1
                }
            } catch (e: Exception) {
                CunningLogger.factory.getLogger("BaseEditor").warn("Invalid regex pattern: ${e.message}")
                // Return empty results for invalid regex
            }
        } else {
            // Handle normal text search (non-regex)
            val searchText = if (isCaseSensitive) query else query.lowercase()
            var textPos = 0
            
            lines.forEachIndexed { lineIndex, line ->
                try {
                    // Case-insensitive search lowercases both sides, which is why indexOf below is
                    // called with ignoreCase = false.
                    val lineToSearch = if (isCaseSensitive) line else line.lowercase()
                    var pos = 0
                    
                    while (pos < lineToSearch.length) {
                        val index = lineToSearch.indexOf(searchText, pos, ignoreCase = false)
                        if (index == -1) break
                        
                        // Check for whole word if required
                        val isValidMatch = if (isWholeWord) {
                            // A hit counts as a whole word only when the characters on both sides
                            // are not letters or digits, or are the line edges; in "cat catalog"
                            // with query "cat", index 0 is kept and index 4 is rejected because an
                            // 'a' follows it.
                            val prevCharValid = index == 0 || !lineToSearch[index - 1].isLetterOrDigit()
                            val nextIndex = index + searchText.length
                            val nextCharValid = nextIndex >= lineToSearch.length || 
                                              !lineToSearch[nextIndex].isLetterOrDigit()
                            prevCharValid && nextCharValid
                        } else {
                            true
                        }
                        
                        if (isValidMatch) {
                            val startPos = textPos + index
                            val endPos = startPos + searchText.length
                            results.add(
                                SearchResult(
                                    startPos,
                                    endPos,
                                    lineIndex + 1,
                                    index + 1,
                                    line
                                )
                            )
                        }
                        
                        // Move to next position
                        pos = if (index + searchText.length > pos) {
                            // Because the query is non-empty, index plus its length always exceeds
                            // pos, so the scan jumps past the whole match and matches never
                            // overlap: "aaaa" with query "aa" yields columns 1 and 3.
                            index + searchText.length
                        } else {
                            pos + 1
                        }
                    }
                } catch (e: Exception) {
                    CunningLogger.factory.getLogger("BaseEditor").warn("Error processing line $lineIndex: ${e.message}")
                    // Continue with next line instead of failing
                }
                textPos += line.length + 1
            }
        }
    } catch (e: Exception) {
        // Results gathered before a failure are kept and returned as a partial list rather than
        // discarded.
        CunningLogger.factory.getLogger("BaseTextEditor").warn("Error during search: ${e.message}")
        // Return any results we managed to find before the error
    }
    
    return results
}

private fun ignoreText(text: String) = Unit

private fun ignoreIndex(index: Int) = Unit

private fun ignoreLayoutDrag(layoutResult: ac, gutterWidth: Float, lineHeight: Float) = Unit

/**
 * These helpers only read or write a MutableState value; a write makes Compose readers of that
 * state recompose.
 */
private fun getEditorValue(state: MutableState<E>): E = state.value

private fun setEditorValue(state: MutableState<E>, value: E) {
    state.value = value
}

private fun getCursorPosition(state: MutableState<Int>): Int = state.value

private fun setCursorPosition(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun setFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getLayoutResult(state: MutableState<ac?>): ac? = state.value

private fun setLayoutResult(state: MutableState<ac?>, value: ac?) {
    state.value = value
}

private fun getBounds(state: MutableState<g?>): g? = state.value

private fun setBounds(state: MutableState<g?>, value: g?) {
    state.value = value
}

private fun isFocused2(state: MutableState<Boolean>): Boolean = state.value

private fun setDragging(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onEditorChange(
    isControlled: Boolean,
    onValueChange: (E) -> Unit,
    editorValue: E,
    onTextChange: (String) -> Unit,
    onCursorPositionChange: (Int) -> Unit,
    editorValueState: MutableState<E>,
    cursorPositionState: MutableState<Int>,
    layoutResultState: MutableState<ac?>,
    boundsState: MutableState<g?>,
    horizontalScrollState: bn,
    coroutineScope: CoroutineScope,
    verticalScrollState: bn,
    gutterScrollState: bn,
    newValue: E,
) {
    // In controlled mode the new value goes only to the caller and local state is left as it is;
    // otherwise it is stored in editorValueState.
    if (isControlled) {
        onValueChange(newValue)
    } else {
        setEditorValue(editorValueState, newValue)
    }

    // The text callback fires only when the string from b() actually changes, so edits that leave
    // the text unchanged do not report a text change.
    if (newValue.b() != editorValue.b()) {
        onTextChange(newValue.b())
    }

    val newCursorPos = af.a(newValue.c())
    // Cursor tracking and scrolling happen only when the derived position differs from the stored
    // one, so a value change that leaves the cursor where it was never scrolls.
    if (newCursorPos != getCursorPosition(cursorPositionState)) {
        setCursorPosition(cursorPositionState, newCursorPos)
        onCursorPositionChange(newCursorPos)

        getLayoutResult(layoutResultState)?.let { layoutResultNonNull ->
            val text = layoutResultNonNull.a().a()
            // The offset is clamped to the laid-out text length before the layout is queried; the
            // log line shows when the clamp changed it.
            val safeOffset = newCursorPos.coerceIn(0, text.length)

            if (safeOffset != newCursorPos) {
                CunningLogger.factory.getLogger("BaseEditor").info(
                    "Adjusted cursor position from $newCursorPos to $safeOffset"
                )
            }

            val line = layoutResultNonNull.f(safeOffset)
            val cursorOffsetX = layoutResultNonNull.b(safeOffset, true)
            val cursorOffsetY = layoutResultNonNull.b(line)
            // The line height is taken as c(line) minus b(line) for the cursor's line, and the
            // vertical margins below are measured in multiples of it.
            val lineHeightValue = layoutResultNonNull.c(line) - layoutResultNonNull.b(line)

            getBounds(boundsState)?.let { bounds ->
                val padding = 50f // Extra pixels for horizontal padding

                // Example: with bounds.c() - bounds.a() at 400, a horizontal scroll of 0 and the
                // cursor at x 380, 380 exceeds 350, so the scroll target becomes 380 - 400 + 100 =
                // 80, capped by horizontalScrollState.b().
                if (cursorOffsetX > (bounds.c() - bounds.a() + horizontalScrollState.a() - padding)) {
                    // Each adjustment runs in its own coroutine on coroutineScope, because this
                    // handler is not a suspending function.
                    coroutineScope.launch {
                        val newValue = (cursorOffsetX - (bounds.c() - bounds.a()) + padding * 2)
                            .toInt().coerceAtMost(horizontalScrollState.b())
                        horizontalScrollState.a(newValue)
                    }
                } else if (cursorOffsetX < horizontalScrollState.a() + padding) {
                    coroutineScope.launch {
                        // When scrolling back toward the start, the target is kept 50 pixels
                        // before the cursor and is never set below zero.
                        val newValue = (cursorOffsetX - padding).toInt().coerceAtLeast(0)
                        horizontalScrollState.a(newValue)
                    }
                }

                // A scroll forward is triggered when the cursor comes within two line heights of
                // the far vertical edge, and the target then leaves four line heights of room
                // below it.
                if (cursorOffsetY > (bounds.d() - bounds.b() + verticalScrollState.a() - lineHeightValue * 2)) {
                    coroutineScope.launch {
                        val newValue = (cursorOffsetY - (bounds.d() - bounds.b()) + lineHeightValue * 4)
                            .toInt().coerceAtMost(verticalScrollState.b())
                        verticalScrollState.a(newValue)
                        // The gutter gets the same value as the vertical scroll so that the two
                        // stay lined up.
                        gutterScrollState.a(newValue)
                    }
                } else if (cursorOffsetY < verticalScrollState.a() + lineHeightValue * 2) {
                    coroutineScope.launch {
                        // When scrolling back vertically, the target keeps two line heights above
                        // the cursor and is never set below zero.
                        val newValue = (cursorOffsetY - lineHeightValue * 2)
                            .toInt().coerceAtLeast(0)
                        verticalScrollState.a(newValue)
                        gutterScrollState.a(newValue)
                    }
                }
            }
        }
    }
}
