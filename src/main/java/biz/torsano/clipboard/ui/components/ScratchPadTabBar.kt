/*
 * Draws a two-tab header for notes and safes, with a settings button laid over the right end of
 * the tab row. The caller owns the selected index and learns of every tab change through
 * onTabSelected, because the bar keeps no state of its own. ScratchPadTabBar builds the row,
 * DrawTabs makes one Tab per label, and DrawTabItem fills each tab with a glyph, its label and its
 * action buttons. Each action button first selects its own tab and then runs its action.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ScratchPadTabBar(
    selected: Int,
    onTabSelected: (Int) -> Unit,
    onNewNote: () -> Unit,
    onImportNote: () -> Unit,
    onNewSafe: () -> Unit,
    onSettingsClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A label's position is its tab index, so 0 is Notes and 1 is Safes; DrawTabItem relies on
    // this to pick glyphs and buttons.
    val tabs = listOf("Notes", "Safes")

    // Box stacks its children, so the settings button draws on top of the tab row rather than
    // taking a tab slot.
    Box(
        modifier = modifier
    ) {
        TabRow(
            selectedTabIndex = selected,
            modifier = Modifier.height(48.dp)
        ) {
            DrawTabs(tabs, selected, onTabSelected, onNewNote, onImportNote, onNewSafe)
        }
        // Top padding of 8dp plus the 32dp button leaves 8dp below it inside the 48dp row, which
        // centres it vertically.
        IconButton(
            onClick = onSettingsClick,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 8.dp, end = 8.dp)
                .size(32.dp),
            content = ScratchPadTabBarSingletons.settingsLambda
        )
    }
}

@Composable
private fun DrawTabs(
    tabs: List<String>, selected: Int, onTabSelected: (Int) -> Unit,
    onNewNote: () -> Unit, onImportNote: () -> Unit, onNewSafe: () -> Unit,
) {
    // Each Tab reports its own index, so only the tab whose position equals selected is marked
    // selected.
    tabs.forEachIndexed { index, label ->
        Tab(
            selected = selected == index,
            onClick = { onTabSelected(index) },
            modifier = Modifier.height(48.dp)
        ) {
            DrawTabItem(index, label, onTabSelected, onNewNote, onImportNote, onNewSafe)
        }
    }
}

@Composable
private fun DrawTabItem(
    index: Int, label: String, onTabSelected: (Int) -> Unit,
    onNewNote: () -> Unit, onImportNote: () -> Unit, onNewSafe: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Icon-font glyphs for the notes and safes tabs
        Text(
            text = if (index == 0) "\uf15c" else "\uf023",
            fontFamily = biz.torsano.clipboard.icons.iconFont,
            style = MaterialTheme.typography.labelMedium
        )
        Text(text = label, style = MaterialTheme.typography.labelMedium)
        // Any index other than 0 takes the else branch, so only Notes gets two buttons.
        if (index == 0) {
            // The caller hears the tab change to 0 before the new-note request.
            IconButton(
                onClick = {
                    onTabSelected(0)
                    onNewNote()
                },
                modifier = Modifier.size(24.dp),
                content = ScratchPadTabBarSingletons.addTabLambda
            )
            IconButton(
                onClick = {
                    onTabSelected(0)
                    onImportNote()
                },
                modifier = Modifier.size(24.dp),
                content = ScratchPadTabBarSingletons.closeTabLambda
            )
        } else {
            // Same order as the Notes buttons: select tab 1, then run onNewSafe.
            IconButton(
                onClick = { onTabSelected(1); onNewSafe() },
                modifier = Modifier.size(24.dp),
                content = ScratchPadTabBarSingletons.newTabLambda
            )
        }
    }
}
