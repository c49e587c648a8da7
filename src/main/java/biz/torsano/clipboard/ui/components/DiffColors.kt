/*
 * Shared Compose colors given as ARGB longs; the four tint entries hold one identical value, so
 * each must be changed separately.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Color palette constants
 */
object DiffColors {
    val tintLight = Color(0xAAAAE7FF)
    val tintDark = Color(0xAAAAE7FF)
    val tintMid = Color(0xAAAAE7FF)
    val tintAlt = Color(0xAAAAE7FF)
    val added = Color(0xFF8AEA9B)
    val removed = Color(0xFFFF8F8F)
    val changedOld = Color(0xFFA5C4FF)
    val changedNew = Color(0xFFFFD47F)
}
