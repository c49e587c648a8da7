/*
 * Links a search panel to a text editor and records pointer and layout values in Compose state.
 * Each state holder is reached through small read and write helpers. renderEditor reads the
 * current values during composition and wraps the writers in lambdas for SearchPanel. Choosing a
 * result goes through selectItem, which changes the editor selection, stores the chosen index and
 * starts a scroll. The pointer and layout handlers convert event values through the density and
 * then store them.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.a.f
import androidx.compose.b.bn
import androidx.compose.d.g.g
import androidx.compose.d.l.N
import androidx.compose.d.l.O
import androidx.compose.d.w.ac
import androidx.compose.d.w.ag
import androidx.compose.d.w.b.E
import androidx.compose.d.x.c
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    editorValue: E,
    onValueChange: (E) -> Unit,
    scope: CoroutineScope,
    items: MutableState<List<SearchResult>>,
    index: MutableState<Int>,
    scrollState: bn,
    itemIndex: Int
) {
    // itemIndex must be within the current list, or the lookup throws IndexOutOfBoundsException.
    val result = readItems(items)[itemIndex]
    // The new editor value keeps the text from b() and the composition from d(). Only the
    // selection is rebuilt, from the match's startIndex and endIndex.
    onValueChange(E(text = editorValue.b(), selection = ag.a(result.startIndex, result.endIndex), composition = editorValue.d()))
    // The index is stored after onValueChange has returned, so the change to the editor value is
    // requested first.
    writeIndex(index, itemIndex)
    // The scroll runs in a coroutine, so selectItem returns before scrolling finishes. It uses the
    // text of the editor value passed in, not the new one.
    scope.launch {
        scrollToLine(result.startIndex, editorValue.b(), scrollState)
    }
}

/**
 * Clearing always sets the flag to false, whatever it held before.
 */
private fun clearChecked(state: MutableState<Boolean>) {
    writeChecked(state, false)
}

@Composable
private fun renderEditor(
    editorValue: E,
    onValueChange: (E) -> Unit,
    scope: CoroutineScope,
    scrollState: bn,
    text: MutableState<String>,
    isFocused: MutableState<Boolean>,
    isExpanded: MutableState<Boolean>,
    isVisible: MutableState<Boolean>,
    items: MutableState<List<SearchResult>>,
    selectedIndex: MutableState<Int>,
    isChecked: MutableState<Boolean>,
    modifier: f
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
private fun readWidth(state: MutableState<androidx.compose.d.x.f>): Float {
    return state.value.a()
}

private fun writeWidth(state: MutableState<androidx.compose.d.x.f>, value: Float) {
    state.value = androidx.compose.d.x.f.e(value)
}

/**
 * The mask keeps the low half of the packed Long. For example, 0x0000000500000003 gives 3, which
 * density.c_ converts before it is stored.
 */
private fun onPointerX(
    density: c,
    state: MutableState<androidx.compose.d.x.f>,
    event: N
) {
    // lower 32 bits of the packed size
    writeWidth(state, density.c_((event.b() and 0xffffffffL).toInt()))
}

private fun readHeight(state: MutableState<androidx.compose.d.x.f>): Float {
    return state.value.a()
}

private fun writeHeight(state: MutableState<androidx.compose.d.x.f>, value: Float) {
    state.value = androidx.compose.d.x.f.e(value)
}

/**
 * Shifting right by 32 moves the high half down, and toInt drops the rest. For example,
 * 0x0000000500000003 gives 5.
 */
private fun onPointerY(
    density: c,
    state: MutableState<androidx.compose.d.x.f>,
    event: N
) {
    // upper 32 bits of the packed size
    writeHeight(state, density.c_((event.b() shr 32).toInt()))
}

private fun onPositionChange(state: MutableState<g>, event: N) {
    setBounds(state, O.f(event))
}

/**
 * The coordinates are stored first and then passed to the callback, together with position.b() and
 * size.b() converted to Float.
 */
private fun onResize(
    onLayoutCoordinates: (ac, Float, Float) -> Unit,
    position: bn,
    size: bn,
    state: MutableState<ac>,
    coordinates: ac
) {
    setLayoutResult(state, coordinates)
    onLayoutCoordinates(coordinates, position.b().toFloat(), size.b().toFloat())
}
