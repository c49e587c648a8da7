/*
 * Reads five Compose states at call time and passes their current values to findMatches, returning
 * its results unchanged.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class EditorStateCollector(
    private val editorState: MutableState<TextFieldValue>,
    private val textState: MutableState<String>,
    private val readOnlyState: MutableState<Boolean>,
    private val enabledState: MutableState<Boolean>,
    private val visibleState: MutableState<Boolean>,
) {
    suspend fun collectAndCompute(): List<SearchResult> {
        // readOnlyState, enabledState and visibleState feed the regex, case and whole-word flags,
        // in that order.
        return findMatches(
            text = editorState.value.text,
            query = textState.value,
            isRegex = readOnlyState.value,
            isCaseSensitive = enabledState.value,
            isWholeWord = visibleState.value,
        )
    }
}
