package biz.torsano.clipboard.ui.components

/**
 * A null shortcut means the item has no keyboard shortcut.
 */
data class ToolMenuItem(
    val type: ToolType,
    val label: String,
    val shortcut: Char?
)
