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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import biz.torsano.clipboard.ui.theme.isDarkTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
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
        val textFieldCoordinatesState = remember { mutableStateOf<LayoutCoordinates?>(null) }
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
        val searchMatchesState = remember { mutableStateOf(emptyList<SearchMatch>()) }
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

        // Keyed on the query, the text and the three options, so any change cancels a running
        // search and starts a fresh one.
        LaunchedEffect(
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
                    currentMatchIndexState, showSearchState
                )
            }

            // Height of the whole editor area in dp, converted from pixels; for example, 1100 px
            // at density 2.75 gives 400 dp. The text field uses it as its height, so the field
            // spans the visible area even when the text is short.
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
                                textFieldCoordinatesState.value = coordinates
                            }
                    ) {
                        Box(modifier = Modifier.fillMaxSize()) {
                            // Read-only mode shows selectable plain text with no cursor, no focus
                            // requester and no tap handler.
                            if (readOnly) {
                                SelectionContainer {
                                    BasicText(
                                        text = currentValue.text,
                                        style = textStyle,
                                        onTextLayout = { result ->
                                            textLayoutResultState.value = result
                                            onTextLayout(
                                                result,
                                                horizontalScroll.value.toFloat(),
                                                verticalScroll.value.toFloat()
                                            )
                                        }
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
                                        .height(containerHeightState.value)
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
}
