/*
 * Draws a search panel in Compose that keeps no state of its own: the query, the three match
 * options and the current match index all come in as parameters, and every user action goes back
 * out through a callback. The caller must therefore recompose with updated values before anything
 * on screen changes. The panel is a column with an input row and an options row. When there are
 * matches, it adds a navigation row and a scrollable result list.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.bb
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * searchPanel is private, so within what is shown it can only be called from inside this object.
 */
object DiffComputer {

    // Body of the search panel: query field, match options, result navigation and the result list.
    @Composable
    private fun searchPanel(matches: List<SearchResult>,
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
                bb.a(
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
