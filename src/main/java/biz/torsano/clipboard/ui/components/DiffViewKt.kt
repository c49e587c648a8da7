/*
 * Renders a side-by-side diff: two scrollable text panes with a fixed-width gutter between them,
 * and a whitespace-mode menu floating over the top-right corner. Each pane colors its rows by
 * finding the chunk whose line range covers the row. Two effects keep the panes' scroll states in
 * step, so scrolling either pane moves the other. The gutter receives the current scroll offsets
 * and a density factor. The menu reads the view model's ignore mode and hands the chosen mode back
 * to it.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import biz.torsano.clipboard.domain.model.WhitespaceMode
import biz.torsano.clipboard.icons.iconFont
import biz.torsano.clipboard.viewmodel.DiffViewModel
import kotlin.math.abs
import kotlin.math.max
import org.koin.compose.koinInject

@Composable
fun DiffView(
    leftLines: List<String>,
    rightLines: List<String>,
    diffs: List<DiffChunk>,
    paddingX: Dp = 20.dp,
    paddingY: Dp = 0.dp,
    modifier: Modifier = Modifier,
    viewModel: DiffViewModel = koinInject()
) {
    // Each pane owns a scroll state, hoisted here so the sync effect and the gutter can read both.
    val leftScrollState = rememberScrollState()
    val rightScrollState = rememberScrollState()
    val maxLines = maxOf(leftLines.size, rightLines.size)
    val density = LocalDensity.current
    // Density times 100 as an integer, floored at 1; for example, density 1.5 gives 150, and any
    // density below 0.01 still gives 1.
    val densityScale = with(density) {
        max(1, (LocalDensity.current.density * 100).toInt())
    }
    // A threshold of 0 means any pixel difference between the panes makes the other pane scroll.
    SynchronizedScrollEffect(leftScrollState, rightScrollState, threshold = 0)
    Box(modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize()) {
            TextPane(leftLines, true, diffs, paddingX, leftScrollState, Modifier.weight(1f))
            // The gutter sits between the panes at a fixed 48 dp. The scroll values are read
            // during composition, so this call is recomposed whenever either pane scrolls.
            GutterComponent(
                diffs,
                leftScrollState.value,
                densityScale,
                paddingX,
                48.dp,
                leftScrollState.value,
                rightScrollState.value,
                Modifier.width(48.dp)
            )
            TextPane(rightLines, false, diffs, paddingX, rightScrollState, Modifier.weight(1f))
        }
        // Declared after the row and raised with zIndex, so it draws above the right pane's top
        // corner.
        WhitespaceOptionsButton(
            viewModel.ignoreMode,
            { viewModel.applyIgnoreMode(it) },
            Modifier.align(Alignment.TopEnd).padding(8.dp).zIndex(1f)
        )
    }
}

@Composable
private fun TextPane(
    lines: List<String>,
    isLeftList: Boolean,
    diffs: List<DiffChunk>,
    paddingX: Dp,
    scroll: ScrollState,
    modifier: Modifier = Modifier
) {
    Box(modifier) {
        Column(Modifier.fillMaxWidth().verticalScroll(scroll)) {
            lines.forEachIndexed { i, line ->
                val diff = if (isLeftList) {
                    // Ranges are inclusive at both ends, and the first matching chunk wins; a
                    // chunk with startA 3 and endA 5 colors left rows 3, 4 and 5. Each row scans
                    // the whole chunk list.
                    diffs.firstOrNull { i in it.startA..it.endA }
                } else {
                    diffs.firstOrNull { i in it.startB..it.endB }
                }
                // Rows outside every chunk get no background.
                val color = diff?.getColor(isLeftList) ?: Color.Transparent
                // Row height comes from paddingX, 20 dp by default, so every row has the same
                // fixed height.
                Box(
                    Modifier.fillMaxWidth().height(paddingX).background(color).padding(horizontal = 16.dp)
                ) {
                    Text(line, Modifier.align(Alignment.CenterStart))
                }
            }
        }
        // The scrollbar overlays the pane's right edge and drives the same scroll state as the
        // column.
        VerticalScrollbar(
            rememberScrollbarAdapter(scroll),
            Modifier.align(Alignment.CenterEnd)
        )
    }
}

@Composable
private fun SynchronizedScrollEffect(vararg states: ScrollState, threshold: Int = 2) {
    // Launches one collector per state, keyed on that state, which pushes its value to every other
    // state.
    states.forEachIndexed { i, state ->
        val others = states.filterIndexed { j, _ -> j != i }
        // Follows the scroll position of each pane in all the other panes
        LaunchedEffect(state) {
            // The mirrored scroll makes the other pane emit too, but its value then matches, so
            // the check fails and the echo stops. For example, if left moves to 120 while right is
            // at 100, right scrolls to 120, and its emission of 120 changes nothing. With the
            // default threshold of 2, gaps of up to 2 px are left alone.
            snapshotFlow { state.value }
                .collect { value ->
                    others.forEach { other ->
                        if (abs(other.value - value) > threshold) other.scrollTo(value)
                    }
                }
        }
    }
}

@Composable
fun WhitespaceOptionsButton(
    ignoreWSMode: WhitespaceMode,
    onModeChange: (WhitespaceMode) -> Unit,
    modifier: Modifier = Modifier
) {
    // Whether the menu is open is kept locally and survives recomposition through remember.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        IconButton({ expanded = true }) { Text("\uf013", fontFamily = iconFont) }
        DropdownMenu(expanded, { expanded = false }) {
            // Lists every mode in declaration order. Choosing one reports it and closes the menu,
            // but the check mark moves only when the caller passes the new mode back in.
            WhitespaceMode.values().forEach { mode ->
                DropdownMenuItem(
                    text = { Text(mode.label) },
                    onClick = {
                        onModeChange(mode)
                        expanded = false
                    },
                    trailingIcon = {
                        if (ignoreWSMode == mode) {
                            Text(
                                "\uf00c",
                                fontFamily = iconFont,
                                color = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                )
            }
        }
    }
}
