/*
 * Holds three prebuilt RowScope content lambdas for the safes tab: an empty-state label, an Add
 * Item button body and a Lock button body, each pairing an icon-font glyph with text. Callers
 * invoke them inside a RowScope, such as a Material Button's content slot, so the glyph and label
 * sit side by side.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import biz.torsano.clipboard.icons.iconFont

/**
 * Composable content lambdas used by the safes tab.
 */
internal object SafesTabComposables {

    val emptyStateContent: @Composable RowScope.() -> Unit = { EmptyStateContent() }
    val addItemButtonContent: @Composable RowScope.() -> Unit = { AddItemButtonContent() }
    val lockButtonContent: @Composable RowScope.() -> Unit = { LockButtonContent() }

    @Composable
    private fun RowScope.EmptyStateContent() {
        // Wraps both pieces in a nested Row with 8 dp spacing and vertical centering instead of
        // relying on the caller's row arrangement.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("+", fontFamily = iconFont)
            Text("Create Your First Safe")
        }
    }

    @Composable
    private fun RowScope.AddItemButtonContent() {
        // The 4 dp end padding separates the glyph from its label, since these button bodies add
        // no Row of their own.
        Text("+", fontFamily = iconFont, modifier = Modifier.padding(end = 4.dp))
        Text("Add Item")
    }

    @Composable
    private fun RowScope.LockButtonContent() {
        Text("\uf023", fontFamily = iconFont, modifier = Modifier.padding(end = 4.dp))
        Text("Lock")
    }
}
