/*
 * Holds one differing region between side A and side B and chooses its highlight colors, either
 * per side or per change type.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.ui.graphics.Color

data class DiffChunk(
    val startA: Int,
    val endA: Int,
    val startB: Int,
    val endB: Int,
    val type: ChangeType,
    val rawStartA: Int,
    val rawStartB: Int,
) {
    /**
     * An ADD shows color only on side B, and a DELETE only on side A.
     */
    fun getColor(isSideA: Boolean): Color = when (type) {
        ChangeType.ADD -> if (isSideA) Color.Transparent else DiffColors.added
        ChangeType.DELETE -> if (isSideA) DiffColors.removed else Color.Transparent
        ChangeType.CHANGE -> if (isSideA) DiffColors.changedOld else DiffColors.changedNew
    }

    fun getTypeColor(): Color = when (type) {
        ChangeType.ADD -> DiffColors.added
        ChangeType.DELETE -> DiffColors.removed
        ChangeType.CHANGE -> DiffColors.changedOld
    }
}
