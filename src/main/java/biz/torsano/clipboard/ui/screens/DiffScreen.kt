/*
 * Renders a full-screen diff of two clipboard items' plain text inside a light theme. A launched
 * effect hands both texts to the injected DiffViewModel, and DiffView then draws that view model's
 * left lines, right lines and diffs. The screen keeps no state of its own beyond one remembered
 * padding value.
 */
package biz.torsano.clipboard.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.ui.components.DiffView
import biz.torsano.clipboard.ui.theme.CunningClipboardTheme
import biz.torsano.clipboard.viewmodel.DiffViewModel
import org.koin.compose.koinInject

/**
 * Diff viewer screen comparing the plain text of two clipboard items.
 */
@Composable
fun DiffScreen(
    leftItem: ClipboardItem,
    rightItem: ClipboardItem,
    onNavigateBack: () -> Unit,
    viewModel: DiffViewModel = koinInject(),
) {
    // Load data into ViewModel
    LaunchedEffect(leftItem, rightItem) {
        // The effect is keyed on both items, so it runs again whenever either item changes. An
        // item whose plain text is null is compared as an empty string.
        viewModel.setTexts(
            left = leftItem.plainText ?: "",
            right = rightItem.plainText ?: "",
        )
    }

    // The light theme is forced here, whatever the system setting is.
    CunningClipboardTheme(darkTheme = false) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
            ) {
                BoxWithConstraints(
                    modifier = Modifier.fillMaxSize(),
                ) {
                    val density = LocalDensity.current
                    // This is remembered without keys, so the 172.dp value is fixed for the life
                    // of this composition. It stays a Dp and is passed on as the vertical padding.
                    val maxHeight = remember { with(density) { 172.dp } }

                    // The three diff inputs are all read from the view model, not from the items
                    // directly.
                    DiffView(
                        leftLines = viewModel.leftLines,
                        rightLines = viewModel.rightLines,
                        diffs = viewModel.diffs,
                        paddingX = 20.dp,
                        paddingY = maxHeight,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }
    }
}
