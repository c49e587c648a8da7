package biz.torsano.clipboard.ui.components

/**
 * A null shortcutKey means the item has no keyboard shortcut.
 */
data class ToolMenuItem(
    val type: ToolType,
    val label: String,
    val shortcutKey: Char?
)
