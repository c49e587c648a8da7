/*
 * Renders one search hit as a line/column label above the matched line of text, with the hit shown
 * in bold over a translucent primary background and the line cut to one row with an ellipsis. The
 * highlight's length comes from the result's index span, and its start from the result's column.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle

@Composable
fun SearchResultItemContent(
    result: SearchResult,
    query: String,
    isSelected: Boolean = false,
    onClick: () -> Unit = {}
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start
    ) {
        // Line and column info
        Text(
            text = "Line ${result.lineNumber}, Column ${result.column}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.primary
        )
        // Line content with highlighted match
        val lineContent = result.lineContent
        // The span length is taken from the result, and where the highlight begins is worked
        // out below.
        val matchLength = result.endIndex - result.startIndex
        // The start is the result's 1-based column made 0-based, where a negative index or an empty
        // query falls back to 0.
        // Example: line "val Foo = 1", query "foo", column 5 and indices 4..7 give start 4 and
        // length 3, so "Foo" is highlighted.
        val safeIndex = if (query.isNotEmpty()) {
            val foundIndex = result.column - 1
            if (foundIndex >= 0) foundIndex else 0
        } else {
            0
        }
        // Both ends are clamped into 0..lineContent.length so the substring calls below cannot
        // throw.
        val safeStartIndex = maxOf(0, minOf(safeIndex, lineContent.length))
        val safeEndIndex = minOf(lineContent.length, safeStartIndex + matchLength)
        val validStartIndex = if (safeStartIndex >= 0 && safeStartIndex <= lineContent.length) safeStartIndex else 0
        val validEndIndex = if (safeEndIndex >= validStartIndex && safeEndIndex <= lineContent.length) safeEndIndex else lineContent.length
        Text(
            text = if (validStartIndex < validEndIndex) {
                buildAnnotatedString {
                    // Prefix and suffix are appended only when non-empty, so plain text surrounds
                    // the styled span.
                    if (validStartIndex > 0) {
                        append(lineContent.substring(0, validStartIndex))
                    }
                    withStyle(
                        style = SpanStyle(
                            fontWeight = FontWeight.Bold,
                            background = MaterialTheme.colorScheme.primary.copy(alpha = 0.3f)
                        )
                    ) {
                        append(lineContent.substring(validStartIndex, validEndIndex))
                    }
                    if (validEndIndex < lineContent.length) {
                        append(lineContent.substring(validEndIndex))
                    }
                }
            } else {
                AnnotatedString(lineContent)
            },
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
