package biz.torsano.clipboard.util

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * Makes the small PNG shown on an image card from the full image bytes.
 */
object ThumbnailGenerator {
    private const val MAX_SIZE = 300

    /** Scales the image to fit MAX_SIZE x MAX_SIZE (never up) and returns it as PNG; null if unreadable. */
    fun createThumbnail(imageBytes: ByteArray, maxSize: Int = MAX_SIZE): ByteArray? {
        val source = ImageIO.read(ByteArrayInputStream(imageBytes)) ?: return null
        val scale = minOf(1.0, maxSize.toDouble() / maxOf(source.width, source.height))
        val width = maxOf(1, (source.width * scale).toInt())
        val height = maxOf(1, (source.height * scale).toInt())
        val thumbnail = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val graphics = thumbnail.createGraphics()
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        graphics.drawImage(source, 0, 0, width, height, null)
        graphics.dispose()
        return ByteArrayOutputStream().use { out ->
            ImageIO.write(thumbnail, "png", out)
            out.toByteArray()
        }
    }
}
