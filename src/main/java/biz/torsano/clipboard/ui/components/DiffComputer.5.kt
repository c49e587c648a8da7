/*
 * Provides Compose helpers for a text view with a search panel. Text and layout results, the
 * selected index and the result list all arrive as parameters, and changes leave only through
 * callbacks or caller-owned MutableState, so the object holds no state of its own. The layout path
 * goes from Text's onTextLayout to notifyLayoutChanged, which stores the result and then reports
 * it. Selection helpers wrap around the list ends, and the suggestion list turns a click into a
 * result index.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.b.bn
import androidx.compose.d.f.P
import androidx.compose.d.w.b.E
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle

object DiffComputer {

    // ==================== 渲染编辑器 ====================

    @Composable
    private fun renderBaseEditor(
        editor: E,
        onLayoutChanged: (TextLayoutResult, Float, Float) -> Unit,
        width: bn,
        height: bn,
        style: TextStyle,
        layoutResult: MutableState<TextLayoutResult?>
    ) {
        // The onTextLayout lambda is remembered with onLayoutChanged, width and height as keys. It
        // stays the same instance across recompositions until one of those changes, so it always
        // reports the current width and height.
        Text(
            text = editor.a(),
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

    private fun applyPadding(textState: MutableState<String>, padding: P) {
        onTextChange(textState, padding.a())
    }

    private fun notifyLayoutChanged(
        onLayoutChanged: (TextLayoutResult, Float, Float) -> Unit,
        width: bn,
        height: bn,
        layoutResult: MutableState<TextLayoutResult?>,
        result: TextLayoutResult
    ) {
        // The result is stored before the callback runs, so onLayoutChanged can already read the
        // fresh value from layoutResult.
        setLayoutResult(layoutResult, result)
        // Both b() values are converted to Float so that the callback receives them next to the
        // result.
        onLayoutChanged(result, width.b().toFloat(), height.b().toFloat())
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

}
