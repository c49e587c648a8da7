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
    val surfaceGray = Color(0xFF8AEA9B)
    val warmYellow = Color(0xFFFF8F8F)
    val softRed = Color(0xFFA5C4FF)
    val paleYellow = Color(0xFFFFD47F)
}
