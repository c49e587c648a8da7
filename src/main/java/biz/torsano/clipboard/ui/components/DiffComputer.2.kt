package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

// Scrolls so that the line holding the given character offset comes into view.
suspend fun scrollToLine(charOffset: Int, text: String, scrollState: ScrollState) {
    val lineIndex = text.substring(0, charOffset).count { it == '\n' }
    val pixelsPerLine = 18
    scrollState.scrollTo(lineIndex * pixelsPerLine)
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
            // When the text does not end in a newline, one more number follows: "a\nb" shows 1, 2
            // and 3, while "a\n" shows only 1 and 2.
            if (lines.isEmpty() || lines.last().isNotEmpty()) {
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
        SearchPanelContent(
            query = query,
            onQueryChange = onQueryChange,
            caseSensitive = caseSensitive,
            onCaseSensitiveChange = onCaseSensitiveChange,
            wholeWord = wholeWord,
            onWholeWordChange = onWholeWordChange,
            useRegex = useRegex,
            onRegexChange = onRegexChange,
            results = results,
            currentIndex = currentIndex,
            onResultSelected = onResultSelected,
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
