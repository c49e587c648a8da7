package biz.torsano.clipboard.icons

import androidx.compose.ui.text.font.FontFamily

/**
 * Central accessor for icon fonts used throughout the app.
 */
object IconFonts {
    /** The icon font loaded from fonts/iconfont.otf. */
    val iconFont: FontFamily = biz.torsano.clipboard.icons.iconFont

    @JvmField
    val iconFontDt: FontFamily = biz.torsano.clipboard.icons.iconFontDt
}
