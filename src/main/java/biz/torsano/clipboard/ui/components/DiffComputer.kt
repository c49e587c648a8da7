/*
 * Renders a scrollable monospace text editor with an optional line number gutter, a toolbar whose
 * search button toggles a search bar, and an overlay slot drawn over the text. Text comes from the
 * caller when both value and onValueChange are passed; otherwise it comes from internal state
 * seeded from text. Every change goes through handleValueChange along with the shared cursor,
 * layout, coordinate and scroll states. Search matches are recomputed off the main thread whenever
 * the query, the text or the options change. The latest text layout is kept in state so that tap
 * handling and the overlay can use it, and the gutter's scroll position is driven from the text's
 * vertical scroll.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import biz.torsano.clipboard.icons.CunningLogger
import biz.torsano.clipboard.ui.theme.isDarkTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts only as a namespace for BaseEditor; all editor state is held in composition through
 * remember, so separate BaseEditor calls share nothing.
 */
object DiffComputer {

    /**
     * To control the text, pass value together with onValueChange; passing value alone falls back
     * to internal state seeded from text. onTextLayout receives each new layout plus the
     * horizontal and vertical scroll offsets in pixels at that moment, and overlay is composed
     * over the text area once a layout exists.
     */
    @Composable
    fun BaseEditor(
        text: String = "",
        value: TextFieldValue? = null,
        onValueChange: ((TextFieldValue) -> Unit)? = null,
        onTextChange: (String) -> Unit = {},
        onCursorChange: (Int) -> Unit = {},
        onTextLayout: (TextLayoutResult, Float, Float) -> Unit = { _, _, _ -> },
        modifier: Modifier = Modifier,
        readOnly: Boolean = false,
        darkTheme: Boolean = isDarkTheme(),
        showLineNumbers: Boolean = true,
        showToolbar: Boolean = true,
        textStyle: TextStyle = TextStyle(
            color = if (darkTheme) Color.White else Color.Black,
            fontSize = 14.sp,
            fontFamily = FontFamily.Monospace
        ),
        lineNumberStyle: TextStyle = TextStyle(
            color = Color.Gray,
            fontSize = 14.sp,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.End
        ),
        toolbarContent: (@Composable RowScope.() -> Unit)? = null,
        overlay: @Composable (TextLayoutResult) -> Unit = {}
    ) {
        val scope = rememberCoroutineScope()
        val density = LocalDensity.current
        // The caller owns the value only when both the value and its change callback are given.
        val isControlled = value != null && onValueChange != null
        // Seeded from text on first composition only; because remember has no key, later changes
        // to text do not replace it.
        val internalValueState = remember { mutableStateOf(TextFieldValue(text)) }
        // The non-null assertion holds because isControlled has already checked value.
        val currentValue = if (isControlled) value!! else internalValueState.value
        // Takes the selection start at first composition; after that it is touched only by
        // handleValueChange.
        val cursorPositionState = remember { mutableStateOf(currentValue.selection.start) }
        val isFocusedState = remember { mutableStateOf(false) }
        // Holds the latest layout from either the text field or the read-only text. It is null
        // until the first layout pass, which keeps the tap handler and the overlay inactive until
        // then.
        val textLayoutResultState = remember { mutableStateOf<TextLayoutResult?>(null) }
        // Coordinates of the scrolled content box, recorded by the modifier placed after the
        // scroll modifiers.
        val textFieldCoordinatesState = remember { mutableStateOf<Rect?>(null) }
        val horizontalScroll = rememberScrollState()
        val verticalScroll = rememberScrollState()
        // The gutter has its own state so it can be moved programmatically to follow
        // verticalScroll.
        val lineNumberScroll = rememberScrollState()
        val focusRequester = remember { FocusRequester() }
        // Remembered flag that keeps the initial focus request to at most once while this
        // composable stays in composition.
        val focusRequestedState = remember { mutableStateOf(false) }

        // Every change goes through this lambda: typed edits, changes made by the search bar, and
        // the tap-below-text handler. It is rebuilt on each recomposition, so it always captures
        // the current value.
        val onEditorValueChange: (TextFieldValue) -> Unit = { newValue ->
            handleValueChange(
                isControlled, onValueChange, currentValue, onTextChange, onCursorChange,
                internalValueState, cursorPositionState, textLayoutResultState, textFieldCoordinatesState,
                horizontalScroll, scope, verticalScroll, lineNumberScroll, newValue
            )
        }

        val searchQueryState = remember { mutableStateOf("") }
        val showSearchState = remember { mutableStateOf(false) }
        val searchMatchesState = remember { mutableStateOf(emptyList<SearchResult>()) }
        // -1 means there is no current match; any other value is an index into searchMatchesState.
        val currentMatchIndexState = remember { mutableStateOf(-1) }
        val caseSensitiveState = remember { mutableStateOf(false) }
        val wholeWordState = remember { mutableStateOf(false) }
        val useRegexState = remember { mutableStateOf(false) }

        // Keeps the line number gutter aligned with the text.
        LaunchedEffect(verticalScroll.value) {
            // The effect restarts on every pixel change of the text scroll, which cancels any
            // pending scroll. The gutter therefore ends at the latest offset, for example 240 px
            // when the text stops at 240 px.
            lineNumberScroll.scrollTo(verticalScroll.value)
        }

        LaunchedEffect(Unit) {
            if (!focusRequestedState.value) {
                focusRequestedState.value = true
                // The short delay gives the text field a frame to attach its focusRequester. In
                // read-only mode the requester is never attached to any node.
                delay(100L)
                try {
                    focusRequester.requestFocus()
                } catch (e: Exception) {
                    // The text field may not be attached yet.
                }
            }
        }

        // Keyed on the query, the text, the three options and the panel's visibility, so any
        // change cancels a running search and starts a fresh one.
        LaunchedEffect(
            showSearchState.value,
            searchQueryState.value,
            currentValue.text,
            caseSensitiveState.value,
            wholeWordState.value,
            useRegexState.value
        ) {
            if (searchQueryState.value.isNotEmpty() && showSearchState.value) {
                // Matching runs on the IO dispatcher so that long texts or regexes do not block
                // composition; the result is then written back on the effect's own context.
                val matches = withContext(Dispatchers.IO) {
                    findMatches(
                        currentValue.text,
                        searchQueryState.value,
                        caseSensitiveState.value,
                        wholeWordState.value,
                        useRegexState.value
                    )
                }
                searchMatchesState.value = matches
                // Selects the first match, or -1 when there is none: three matches give index 0,
                // and an empty list gives -1.
                currentMatchIndexState.value = if (matches.isNotEmpty()) 0 else -1
            } else if (searchMatchesState.value.isNotEmpty()) {
                // Clears only when there is something to clear, which avoids a needless state
                // write and recomposition.
                searchMatchesState.value = emptyList()
                currentMatchIndexState.value = -1
            }
        }

        Column(modifier = modifier.fillMaxSize()) {
            if (showToolbar) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (toolbarContent != null) {
                        toolbarContent()
                    }
                    // The weighted spacer pushes the search button to the end of the row, after
                    // any caller content.
                    Spacer(Modifier.weight(1f))
                    IconButton(onClick = { showSearchState.value = !showSearchState.value }) {
                        Icon(Icons.Default.Search, contentDescription = null)
                    }
                }
            }

            // SearchBar receives the shared search states and the value-change lambda, so any
            // change it makes to the text or selection takes the same path as typing.
            AnimatedVisibility(visible = showSearchState.value) {
                SearchBar(
                    currentValue, onEditorValueChange, scope, verticalScroll, searchQueryState,
                    caseSensitiveState, wholeWordState, useRegexState, searchMatchesState,
                    currentMatchIndexState, showSearchState, this
                )
            }

            // Height of the whole editor area in dp, converted from pixels; for example, 1100 px
            // at density 2.75 gives 400 dp. The text field uses it as its minimum height, so the
            // field spans the visible area even when the text is short.
            val containerHeightState = remember { mutableStateOf(0.dp) }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .onGloballyPositioned { coordinates ->
                        containerHeightState.value = with(density) { coordinates.size.height.toDp() }
                    }
                    .padding(horizontal = 8.dp)
            ) {
                Row(modifier = Modifier.fillMaxSize()) {
                    if (showLineNumbers) {
                        // The gutter reads the current text and its own scroll state, which the
                        // effect above keeps equal to the text scroll.
                        LineNumbers(currentValue.text, lineNumberScroll, lineNumberStyle)
                    }

                    // Measured before the scroll modifiers, so this is the visible width rather
                    // than the content width; the text field uses it as its width.
                    val textAreaWidthState = remember { mutableStateOf(0.dp) }
                    // Modifier order matters here: the first onGloballyPositioned sees the
                    // viewport, while the one placed after horizontalScroll and verticalScroll
                    // sees the scrollable content.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .onGloballyPositioned { coordinates ->
                                textAreaWidthState.value = with(density) { coordinates.size.width.toDp() }
                            }
                            .horizontalScroll(horizontalScroll)
                            .verticalScroll(verticalScroll)
                            .onGloballyPositioned { coordinates ->
                                onPositionChange(textFieldCoordinatesState, coordinates)
                            }
                    ) {
                        Box(modifier = Modifier.fillMaxSize()) {
                            // Read-only mode shows selectable plain text with no cursor, no focus
                            // requester and no tap handler.
                            if (readOnly) {
                                SelectionContainer {
                                    renderBaseEditor(
                                        currentValue, onTextLayout, horizontalScroll, verticalScroll,
                                        textStyle, textLayoutResultState
                                    )
                                }
                            } else {
                                // The cursor colour follows darkTheme so that it matches the
                                // default text colour.
                                val cursorBrush = SolidColor(if (darkTheme) Color.White else Color.Black)
                                // pointerInput is keyed on the layout and the text so the tap
                                // detector restarts with the latest currentValue. Without those
                                // keys it would keep the value captured when it first started.
                                BasicTextField(
                                    value = currentValue,
                                    onValueChange = onEditorValueChange,
                                    modifier = Modifier
                                        .width(textAreaWidthState.value)
                                        .heightIn(min = containerHeightState.value)
                                        .focusRequester(focusRequester)
                                        .onFocusChanged { focusState ->
                                            isFocusedState.value = focusState.isFocused
                                        }
                                        .pointerInput(textLayoutResultState.value, currentValue.text) {
                                            // A tap below the last line moves the cursor to the end of the text.
                                            detectTapGestures(onTap = { offset ->
                                                val layout = textLayoutResultState.value
                                                if (layout != null) {
                                                    // The layout height and the tap offset are both in
                                                    // pixels, relative to the field.
                                                    val textHeight = layout.size.height.toFloat()
                                                    // For example, if five lines lay out to 210 px, a
                                                    // tap at y = 300 moves the cursor to the end, while
                                                    // a tap at y = 150 is ignored here.
                                                    if (offset.y > textHeight) {
                                                        // A collapsed range at text.length puts the cursor
                                                        // after the last character (42 for a 42-character
                                                        // text) and leaves the text unchanged.
                                                        onEditorValueChange(
                                                            currentValue.copy(
                                                                selection = TextRange(currentValue.text.length)
                                                            )
                                                        )
                                                    }
                                                }
                                            })
                                        },
                                    textStyle = textStyle,
                                    onTextLayout = { result ->
                                        textLayoutResultState.value = result
                                        onTextLayout(
                                            result,
                                            horizontalScroll.value.toFloat(),
                                            verticalScroll.value.toFloat()
                                        )
                                    },
                                    cursorBrush = cursorBrush
                                )
                            }

                            // The overlay appears only after the first layout and sits inside the
                            // scrolled box, so it moves with the text. matchParentSize keeps it
                            // from changing the box's size.
                            textLayoutResultState.value?.let { layout ->
                                Box(modifier = Modifier.matchParentSize()) {
                                    overlay(layout)
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /*
     * Provides Compose helpers for a text view with a search panel. Text and layout results, the
     * selected index and the result list all arrive as parameters, and changes leave only through
     * callbacks or caller-owned MutableState, so the object holds no state of its own. The layout path
     * goes from Text's onTextLayout to notifyLayoutChanged, which stores the result and then reports
     * it. Selection helpers wrap around the list ends, and the suggestion list turns a click into a
     * result index.
     */

    // ==================== 渲染编辑器 ====================

    @Composable
    private fun renderBaseEditor(
        editor: TextFieldValue,
        onLayoutChanged: (TextLayoutResult, Float, Float) -> Unit,
        width: ScrollState,
        height: ScrollState,
        style: TextStyle,
        layoutResult: MutableState<TextLayoutResult?>
    ) {
        // The onTextLayout lambda is remembered with onLayoutChanged, width and height as keys. It
        // stays the same instance across recompositions until one of those changes, so it always
        // reports the current width and height.
        Text(
            text = editor.annotatedString,
            modifier = Modifier,
            onTextLayout = remember(onLayoutChanged, width, height) {
                { result: TextLayoutResult -> notifyLayoutChanged(
                    onLayoutChanged = onLayoutChanged,
                    width = width,
                    height = height,
                    layoutResult = layoutResult,
                    result = result
                )}
            },
            style = style
        )
    }

    private fun applyPadding(textState: MutableState<Boolean>, padding: FocusState) {
        onFocusChange(textState, padding.isFocused)
    }

    private fun notifyLayoutChanged(
        onLayoutChanged: (TextLayoutResult, Float, Float) -> Unit,
        width: ScrollState,
        height: ScrollState,
        layoutResult: MutableState<TextLayoutResult?>,
        result: TextLayoutResult
    ) {
        // The result is stored before the callback runs, so onLayoutChanged can already read the
        // fresh value from layoutResult.
        setLayoutResult(layoutResult, result)
        // Both current scroll values are converted to Float so that the callback receives them next
        // to the result.
        onLayoutChanged(result, width.value.toFloat(), height.value.toFloat())
    }

    private fun clearText(
        onValueChange: (String) -> Unit
    ) {
        // Clearing sends an empty string through the same callback as ordinary edits.
        onValueChange("")
    }

    @Composable
    private fun renderSearchPanel(
        text: String,
        onValueChange: (String) -> Unit
    ) {
        // The clear button is only shown while there is text to clear
        if (text.length > 0) {
            // Keying remember on onValueChange keeps one click lambda until the callback itself
            // changes.
            IconButton(
                onClick = remember(onValueChange) { { clearText(onValueChange) } },
                content = { Icon(Icons.Default.Clear, contentDescription = null) }
            )
        }
    }

    // ==================== 工具函数 ====================

    // Moves the selection back, wrapping around to the last result
    private fun selectPrevious(
        selectedIndex: Int,
        onItemSelected: (Int) -> Unit,
        results: List<SearchResult>
    ) {
        // With 3 results, index 0 wraps to 2 and index 2 moves to 1. With no results and index 0,
        // nothing is reported.
        if (selectedIndex > 0) {
            onItemSelected(selectedIndex - 1)
        } else if (results.isNotEmpty()) {
            onItemSelected(results.size - 1)
        }
    }

    // Moves the selection forward, wrapping around to the first result
    private fun selectNext(
        selectedIndex: Int,
        results: List<SearchResult>,
        onItemSelected: (Int) -> Unit
    ) {
        // With 3 results, index 2 wraps to 0. With an empty list, size - 1 is -1, so index 0 fails
        // both checks and nothing is reported.
        if (selectedIndex < results.size - 1) {
            onItemSelected(selectedIndex + 1)
        } else if (results.isNotEmpty()) {
            onItemSelected(0)
        }
    }

    private fun renderSuggestionList(
        results: List<SearchResult>,
        query: String,
        selectedIndex: Int,
        onSelectedChanged: (Int) -> Unit,
        scope: LazyListScope
    ) {
        // indexOf returns the first equal element. Duplicate results therefore share the first
        // one's index for both highlighting and clicks, and each item scans the list to find it.
        scope.items(results) { result ->
            SearchResultItem(
                result = result,
                query = query,
                isSelected = results.indexOf(result) == selectedIndex,
                onClick = remember(onSelectedChanged, results, result) {
                    { onSelectedChanged(results.indexOf(result)) }
                }
            )
        }
    }

    /*
     * Draws a search panel in Compose that keeps no state of its own: the query, the three match
     * options and the current match index all come in as parameters, and every user action goes back
     * out through a callback. The caller must therefore recompose with updated values before anything
     * on screen changes. The panel is a column with an input row and an options row. When there are
     * matches, it adds a navigation row and a scrollable result list.
     */

    /**
     * searchPanel is internal, so SearchPanel outside this object can call it.
     */

    // Body of the search panel: query field, match options, result navigation and the result list.
    @Composable
    internal fun searchPanel(matches: List<SearchResult>,
        query: String, onQueryChange: (String) -> Unit, onClose: () -> Unit,
        isCaseSensitive: Boolean, onCaseSensitiveChange: (Boolean) -> Unit,
        isWholeWord: Boolean, onWholeWordChange: (Boolean) -> Unit,
        useRegex: Boolean, onUseRegexChange: (Boolean) -> Unit,
        currentMatchIndex: Int, onMatchIndexChange: (Int) -> Unit
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
            // Row 1: Search Input
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The field shows exactly the query it is given, and each edit goes to
                // onQueryChange. The trailing slot receives the same query and callback, and
                // singleLine keeps the input to a single row.
                OutlinedTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier.weight(1f).padding(end = 8.dp),
                    placeholder = { Text("Search") },
                    leadingIcon = { Icon(Icons.Default.Search, null) },
                    trailingIcon = { renderSearchPanel(query, onQueryChange) },
                    singleLine = true
                )
                // Closing only calls onClose; the panel clears neither the query nor the match
                // index itself.
                IconButton(onClose) { Icon(Icons.Default.Close, null) }
            }
            // Row 2: Toggle Buttons
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Row(modifier = Modifier.padding(end = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Each checkbox shows its flag as passed in and reports the new value through
                    // its callback, so the box stays unchanged until the caller supplies the
                    // updated flag.
                    Checkbox(isCaseSensitive, onCaseSensitiveChange)
                    Text("Match case", style = MaterialTheme.typography.bodySmall)
                }
                Row(modifier = Modifier.padding(end = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(isWholeWord, onWholeWordChange)
                    Text("Whole word", style = MaterialTheme.typography.bodySmall)
                }
                Row(modifier = Modifier.padding(end = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(useRegex, onUseRegexChange)
                    Text("Regex", style = MaterialTheme.typography.bodySmall)
                }
                // The count appears only for a non-empty query, so an empty field never shows "0
                // results". The weighted spacer pushes the count to the right end of the row;
                // three matches read "3 results".
                if (query.isNotEmpty()) {
                    Spacer(Modifier.weight(1f))
                    Text(
                        "${matches.size} results",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Navigation and the result list exist only while there is at least one match.
            if (matches.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The click lambda is remembered with the index, callback and list as
                        // keys. Any change among these rebuilds it, so a click always steps from
                        // the current position rather than from an index captured earlier.
                        IconButton(onClick = remember(currentMatchIndex, onMatchIndexChange, matches) { {
                            selectPrevious(currentMatchIndex, onMatchIndexChange, matches)
                        } }, enabled = matches.isNotEmpty()) {
                            Icon(Icons.Default.KeyboardArrowUp, null)
                        }
                        IconButton(onClick = remember(currentMatchIndex, matches, onMatchIndexChange) { {
                            selectNext(currentMatchIndex, matches, onMatchIndexChange)
                        } }, enabled = matches.isNotEmpty()) {
                            Icon(Icons.Default.KeyboardArrowDown, null)
                        }
                    }
                    // A negative index hides the label, so it stands for no selection. The index
                    // is zero-based: index 2 with five matches reads "3 of 5".
                    if (currentMatchIndex >= 0) {
                        Text(
                            "${currentMatchIndex + 1} of ${matches.size}",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // Suggestions list
                Box(
                    modifier = Modifier.fillMaxWidth()
                        .height(200.dp)
                        .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(4.dp))
                        .padding(4.dp)
                ) {
                    // The list content is remembered under the same four inputs it reads, so
                    // LazyColumn gets a new content block only when one of them changes. The lazy
                    // list scope is forwarded so renderSuggestionList can add its items to this
                    // column.
                    val suggestionContent = remember(matches, query, currentMatchIndex, onMatchIndexChange) {
                        { scope: LazyListScope -> renderSuggestionList(matches, query, currentMatchIndex, onMatchIndexChange, scope) }
                    }
                    // Inside the fixed 200 dp box, a long match list scrolls within the box
                    // instead of making the panel taller.
                    LazyColumn(content = suggestionContent)
                }
            }
        }
    }
}


// Scrolls so that the line holding the given character offset comes into view. A line is as tall
// as the scrollable content divided by the number of lines, whatever the screen density.
suspend fun scrollToLine(charOffset: Int, text: String, scrollState: ScrollState) {
    val lineIndex = text.substring(0, charOffset).count { it == '\n' }
    val pixelsPerLine = (scrollState.maxValue + scrollState.viewportSize).toFloat() / (text.count { it == '\n' } + 1)
    scrollState.scrollTo((lineIndex * pixelsPerLine).toInt())
}

@Composable
fun LineNumbers(
    text: String,
    scrollState: ScrollState,
    textStyle: TextStyle
) {
    val lines = text.lines()
    // The caller's scrollState drives this gutter's vertical scroll.
    Box(
        modifier =
            Modifier
                .verticalScroll(scrollState)
                .padding(end = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(horizontalAlignment = Alignment.Start) {
            for (lineNum in 0 until lines.size) {
                Text(
                    text = "${lineNum + 1}",
                    modifier = Modifier.padding(end = 4.dp),
                    style = textStyle,
                )
            }
            // One more number follows only when there are no lines at all: "a\nb" shows 1 and 2,
            // and "a\n" also shows 1 and 2.
            if (lines.isEmpty()) {
                Text(
                    text = "${lines.size + 1}",
                    modifier = Modifier.padding(end = 4.dp),
                    style = textStyle,
                )
            }
        }
    }
}

@Composable
fun SearchPanel(
    query: String,
    onQueryChange: (String) -> Unit,
    caseSensitive: Boolean,
    onCaseSensitiveChange: (Boolean) -> Unit,
    wholeWord: Boolean,
    onWholeWordChange: (Boolean) -> Unit,
    useRegex: Boolean,
    onRegexChange: (Boolean) -> Unit,
    results: List<SearchResult>,
    currentIndex: Int,
    onResultSelected: (Int) -> Unit,
    onClose: () -> Unit,
) {
    // Only wraps SearchPanelContent in a full-width raised surface, passing every value and
    // callback through unchanged.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        tonalElevation = 1.dp,
    ) {
        DiffComputer.searchPanel(
            query = query,
            onQueryChange = onQueryChange,
            isCaseSensitive = caseSensitive,
            onCaseSensitiveChange = onCaseSensitiveChange,
            isWholeWord = wholeWord,
            onWholeWordChange = onWholeWordChange,
            useRegex = useRegex,
            onUseRegexChange = onRegexChange,
            matches = results,
            currentMatchIndex = currentIndex,
            onMatchIndexChange = onResultSelected,
            onClose = onClose,
        )
    }
}

@Composable
fun SearchResultItem(
    result: SearchResult,
    query: String,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    // Because clickable comes before padding, the padded area also takes the click.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .background(
                if (isSelected) {
                    // The selected row gets onSurface at 30% alpha as its highlight, on top of the
                    // higher tonal elevation.
                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f)
                } else {
                    Color.Transparent
                }
            )
            .padding(horizontal = 8.dp, vertical = 4.dp),
        tonalElevation = if (isSelected) 1.dp else 0.dp,
    ) {
        SearchResultItemContent(
            result = result,
            query = query,
        )
    }
}

/*
 * Provides a line-by-line text search that returns absolute and per-line match positions, plus the
 * change handler for an editor whose state lives in Compose MutableState holders. findMatches
 * walks the lines of the text, keeps a running offset so each hit can be reported both as a
 * position in the whole text and as a line and column, and logs per-line errors and continues past
 * them. onEditorChange hands a new editor value to the caller or to local state, reports text and
 * cursor changes, and then uses the stored layout and bounds to launch scroll adjustments that
 * keep the cursor in view.
 */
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
                    textPos += line.length
                    textPos += if (text.startsWith("\r\n", textPos)) 2 else 1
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
                textPos += line.length
                textPos += if (text.startsWith("\r\n", textPos)) 2 else 1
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

private fun ignoreLayoutDrag(layoutResult: TextLayoutResult, gutterWidth: Float, lineHeight: Float) = Unit

/**
 * These helpers only read or write a MutableState value; a write makes Compose readers of that
 * state recompose.
 */
private fun getEditorValue(state: MutableState<TextFieldValue>): TextFieldValue = state.value

private fun setEditorValue(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

private fun getCursorPosition(state: MutableState<Int>): Int = state.value

private fun setCursorPosition(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun setFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getLayoutResult(state: MutableState<TextLayoutResult?>): TextLayoutResult? = state.value

private fun setLayoutResult(state: MutableState<TextLayoutResult?>, value: TextLayoutResult?) {
    state.value = value
}

private fun getBounds(state: MutableState<Rect?>): Rect? = state.value

private fun setBounds(state: MutableState<Rect?>, value: Rect?) {
    state.value = value
}

private fun isFocused2(state: MutableState<Boolean>): Boolean = state.value

private fun setDragging(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun handleValueChange(
    isControlled: Boolean,
    onValueChange: ((TextFieldValue) -> Unit)?,
    editorValue: TextFieldValue,
    onTextChange: (String) -> Unit,
    onCursorPositionChange: (Int) -> Unit,
    editorValueState: MutableState<TextFieldValue>,
    cursorPositionState: MutableState<Int>,
    layoutResultState: MutableState<TextLayoutResult?>,
    boundsState: MutableState<Rect?>,
    horizontalScrollState: ScrollState,
    coroutineScope: CoroutineScope,
    verticalScrollState: ScrollState,
    gutterScrollState: ScrollState,
    newValue: TextFieldValue,
) {
    // In controlled mode the new value goes only to the caller and local state is left as it is;
    // otherwise it is stored in editorValueState.
    if (isControlled) {
        onValueChange!!(newValue)
    } else {
        setEditorValue(editorValueState, newValue)
    }

    // The text callback fires only when the text string actually changes, so edits that leave
    // the text unchanged do not report a text change.
    if (newValue.text != editorValue.text) {
        onTextChange(newValue.text)
    }

    val newCursorPos = newValue.selection.start
    // Cursor tracking and scrolling happen only when the derived position differs from the stored
    // one, so a value change that leaves the cursor where it was never scrolls.
    if (newCursorPos != getCursorPosition(cursorPositionState)) {
        setCursorPosition(cursorPositionState, newCursorPos)
        onCursorPositionChange(newCursorPos)

        getLayoutResult(layoutResultState)?.let { layoutResultNonNull ->
            val text = layoutResultNonNull.layoutInput.text
            // The offset is clamped to the laid-out text length before the layout is queried; the
            // log line shows when the clamp changed it.
            val safeOffset = newCursorPos.coerceIn(0, text.length)

            if (safeOffset != newCursorPos) {
                CunningLogger.factory.getLogger("BaseEditor").info(
                    "Adjusted cursor position from $newCursorPos to $safeOffset"
                )
            }

            val line = layoutResultNonNull.getLineForOffset(safeOffset)
            val cursorOffsetX = layoutResultNonNull.getHorizontalPosition(safeOffset, true)
            val cursorOffsetY = layoutResultNonNull.getLineTop(line)
            // The line height is taken as the line bottom minus the line top for the cursor's line, and the
            // vertical margins below are measured in multiples of it.
            val lineHeightValue = layoutResultNonNull.getLineBottom(line) - layoutResultNonNull.getLineTop(line)

            getBounds(boundsState)?.let { bounds ->
                val padding = 50f // Extra pixels for horizontal padding

                // Example: with bounds.right - bounds.left at 400, a horizontal scroll of 0 and the
                // cursor at x 380, 380 exceeds 350, so the scroll target becomes 380 - 400 + 100 =
                // 80, capped by horizontalScrollState.maxValue.
                if (cursorOffsetX > (bounds.right - bounds.left + horizontalScrollState.value - padding)) {
                    // Each adjustment runs in its own coroutine on coroutineScope, because this
                    // handler is not a suspending function.
                    coroutineScope.launch {
                        val newValue = (cursorOffsetX - (bounds.right - bounds.left) + padding * 2)
                            .toInt().coerceAtMost(horizontalScrollState.maxValue)
                        horizontalScrollState.scrollTo(newValue)
                    }
                } else if (cursorOffsetX < horizontalScrollState.value + padding) {
                    coroutineScope.launch {
                        // When scrolling back toward the start, the target is kept 50 pixels
                        // before the cursor and is never set below zero.
                        val newValue = (cursorOffsetX - padding).toInt().coerceAtLeast(0)
                        horizontalScrollState.scrollTo(newValue)
                    }
                }

                // A scroll forward is triggered when the cursor comes within two line heights of
                // the far vertical edge, and the target then leaves four line heights of room
                // below it.
                if (cursorOffsetY > (bounds.bottom - bounds.top + verticalScrollState.value - lineHeightValue * 2)) {
                    coroutineScope.launch {
                        val newValue = (cursorOffsetY - (bounds.bottom - bounds.top) + lineHeightValue * 4)
                            .toInt().coerceAtMost(verticalScrollState.maxValue)
                        verticalScrollState.scrollTo(newValue)
                        // The gutter gets the same value as the vertical scroll so that the two
                        // stay lined up.
                        gutterScrollState.scrollTo(newValue)
                    }
                } else if (cursorOffsetY < verticalScrollState.value + lineHeightValue * 2) {
                    coroutineScope.launch {
                        // When scrolling back vertically, the target keeps two line heights above
                        // the cursor and is never set below zero.
                        val newValue = (cursorOffsetY - lineHeightValue * 2)
                            .toInt().coerceAtLeast(0)
                        verticalScrollState.scrollTo(newValue)
                        gutterScrollState.scrollTo(newValue)
                    }
                }
            }
        }
    }
}

/*
 * Links a search panel to a text editor and records pointer and layout values in Compose state.
 * Each state holder is reached through small read and write helpers. renderEditor reads the
 * current values during composition and wraps the writers in lambdas for SearchPanel. Choosing a
 * result goes through selectItem, which changes the editor selection, stores the chosen index and
 * starts a scroll. The pointer and layout handlers convert event values through the density and
 * then store them.
 */
private fun readText(state: MutableState<String>): String {
    return state.value
}

private fun writeText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readChecked(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeChecked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readItems(state: MutableState<List<SearchResult>>): List<SearchResult> {
    return state.value
}

private fun writeItems(state: MutableState<List<SearchResult>>, value: List<SearchResult>) {
    state.value = value
}

private fun readIndex(state: MutableState<Int>): Int {
    return state.value
}

private fun writeIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readFocused(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readExpanded(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads and then writes back the opposite value, so false becomes true and true becomes false.
 */
private fun toggleChecked(state: MutableState<Boolean>) {
    writeChecked(state, !readChecked(state))
}

private fun onTextChange(state: MutableState<String>, value: String) {
    writeText(state, value)
}

private fun onFocusChange(state: MutableState<Boolean>, value: Boolean) {
    writeFocused(state, value)
}

private fun onExpandChange(state: MutableState<Boolean>, value: Boolean) {
    writeExpanded(state, value)
}

private fun onVisibleChange(state: MutableState<Boolean>, value: Boolean) {
    writeVisible(state, value)
}

private fun selectItem(
    editorValue: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    scope: CoroutineScope,
    items: MutableState<List<SearchResult>>,
    index: MutableState<Int>,
    scrollState: ScrollState,
    itemIndex: Int
) {
    // itemIndex must be within the current list, or the lookup throws IndexOutOfBoundsException.
    val result = readItems(items)[itemIndex]
    // The new editor value keeps the text and the composition. Only the
    // selection is rebuilt, from the match's startIndex and endIndex.
    onValueChange(TextFieldValue(text = editorValue.text, selection = TextRange(result.startIndex, result.endIndex), composition = editorValue.composition))
    // The index is stored after onValueChange has returned, so the change to the editor value is
    // requested first.
    writeIndex(index, itemIndex)
    // The scroll runs in a coroutine, so selectItem returns before scrolling finishes. It uses the
    // text of the editor value passed in, not the new one.
    scope.launch {
        scrollToLine(result.startIndex, editorValue.text, scrollState)
    }
}

/**
 * Clearing always sets the flag to false, whatever it held before.
 */
private fun clearChecked(state: MutableState<Boolean>) {
    writeChecked(state, false)
}

@Composable
internal fun SearchBar(
    editorValue: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    scope: CoroutineScope,
    scrollState: ScrollState,
    text: MutableState<String>,
    isFocused: MutableState<Boolean>,
    isExpanded: MutableState<Boolean>,
    isVisible: MutableState<Boolean>,
    items: MutableState<List<SearchResult>>,
    selectedIndex: MutableState<Int>,
    isChecked: MutableState<Boolean>,
    modifier: AnimatedVisibilityScope
) {
    // These reads run during composition, so a later write to any of these states recomposes
    // renderEditor. The lambdas capture the state holders rather than the values, so every write
    // goes to the live state.
    val query = readText(text)
    val onQueryChange = { value: String -> onTextChange(text, value) }
    val focused = readFocused(isFocused)
    val onFocusChanged = { value: Boolean -> onFocusChange(isFocused, value) }
    val expanded = readExpanded(isExpanded)
    val onExpandedChanged = { value: Boolean -> onExpandChange(isExpanded, value) }
    val visible = readVisible(isVisible)
    val onVisibleChanged = { value: Boolean -> onVisibleChange(isVisible, value) }
    val results = readItems(items)
    val selected = readIndex(selectedIndex)
    // The lambda captures this composition's editorValue, which selectItem uses for its text and
    // composition.
    val onItemSelected = { index: Int -> selectItem(editorValue, onValueChange, scope, items, selectedIndex, scrollState, index) }
    val onClear = { clearChecked(isChecked) }
    SearchPanel(query, onQueryChange, focused, onFocusChanged, expanded, onExpandedChanged, visible, onVisibleChanged, results, selected, onItemSelected, onClear)
}

/**
 * The width and height helpers have identical bodies. The dimension a state holds depends only on
 * which pointer handler writes to it.
 */
private fun readWidth(state: MutableState<Dp>): Float {
    return state.value.value
}

private fun writeWidth(state: MutableState<Dp>, value: Float) {
    state.value = Dp(value)
}

/**
 * The low half of the packed size is its height. For example, 0x0000000500000003 gives 3, which
 * the density converts to Dp before it is stored.
 */
private fun onPointerX(
    density: Density,
    state: MutableState<Dp>,
    event: LayoutCoordinates
) {
    // lower 32 bits of the packed size
    writeWidth(state, with(density) { event.size.height.toDp() }.value)
}

private fun readHeight(state: MutableState<Dp>): Float {
    return state.value.value
}

private fun writeHeight(state: MutableState<Dp>, value: Float) {
    state.value = Dp(value)
}

/**
 * The high half of the packed size is its width. For example, 0x0000000500000003 gives 5.
 */
private fun onPointerY(
    density: Density,
    state: MutableState<Dp>,
    event: LayoutCoordinates
) {
    // upper 32 bits of the packed size
    writeHeight(state, with(density) { event.size.width.toDp() }.value)
}

private fun onPositionChange(state: MutableState<Rect?>, event: LayoutCoordinates) {
    setBounds(state, event.boundsInWindow())
}

/**
 * The coordinates are stored first and then passed to the callback, together with position.maxValue and
 * size.maxValue converted to Float.
 */
private fun onResize(
    onLayoutCoordinates: (TextLayoutResult, Float, Float) -> Unit,
    position: ScrollState,
    size: ScrollState,
    state: MutableState<TextLayoutResult?>,
    coordinates: TextLayoutResult
) {
    setLayoutResult(state, coordinates)
    onLayoutCoordinates(coordinates, position.maxValue.toFloat(), size.maxValue.toFloat())
}
