/*
 * Defines two top-level icon font families, each built from one bundled OTF font file at normal
 * weight; IconFonts re-exposes both as properties.
 */
package biz.torsano.clipboard.icons

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

/**
 * Icon font families loaded from the bundled font resources.
 */
val iconFontDt: FontFamily =
    FontFamily(
        Font(
            "fonts/iconfontdt.otf",
            FontWeight.Normal,
        ),
    )

val iconFont: FontFamily =
    FontFamily(
        Font(
            "fonts/iconfont.otf",
            FontWeight.Normal,
        ),
    )
