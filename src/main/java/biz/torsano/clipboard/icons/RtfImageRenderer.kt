package biz.torsano.clipboard.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.StringReader
import javax.imageio.ImageIO
import javax.swing.JEditorPane
import javax.swing.text.rtf.RTFEditorKit

/**
 * Renders rich text (RTF) into the PNG preview shown on a rich-text card.
 */
object RtfImageRenderer {
    private const val WIDTH = 300
    private const val MAX_HEIGHT = 300

    private val colorTable = Regex("\\\\colortbl\\s*;?([^}]*)}")
    private val colorEntry = Regex("\\\\red(\\d+)\\\\green(\\d+)\\\\blue(\\d+)")
    private val backgroundRef = Regex("\\\\(?:cbpat|chcbpat|highlight|cb)(\\d+)")

    /**
     * The background colour the RTF asks for (its first \cb / \highlight / \cbpat reference into the
     * colour table), or [default] when it names none.
     */
    fun detectBackgroundColor(rtf: String, default: Color): Color {
        val table = colorTable.find(rtf)?.groupValues?.get(1) ?: return default
        // Entry 0 of the table is the "auto" colour left empty before the first ';'.
        val colors = listOf<Color?>(null) + colorEntry.findAll(table).map { m ->
            Color(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())
        }
        val index = backgroundRef.find(rtf)?.groupValues?.get(1)?.toIntOrNull() ?: return default
        return colors.getOrNull(index) ?: default
    }

    /** Lays the RTF out [WIDTH] pixels wide on [background] and returns the picture as PNG. */
    fun renderRtf(rtf: String, background: Color): ByteArray {
        val pane = JEditorPane()
        pane.editorKit = RTFEditorKit()
        pane.read(StringReader(rtf), null)
        pane.isOpaque = true
        pane.background = java.awt.Color(background.toArgb(), true)
        pane.setSize(WIDTH, Short.MAX_VALUE.toInt())
        val height = pane.preferredSize.height.coerceIn(1, MAX_HEIGHT)
        pane.setSize(WIDTH, height)
        val image = BufferedImage(WIDTH, height, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        pane.paint(graphics)
        graphics.dispose()
        return ByteArrayOutputStream().use { out ->
            ImageIO.write(image, "png", out)
            out.toByteArray()
        }
    }
}
