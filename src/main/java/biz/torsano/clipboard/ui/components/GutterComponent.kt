package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Where one chunk meets the gutter: yTop / yBottom on the left column, bY / tY on the right.
 */
data class HunkBounds(
    val yTop: Float,
    val yBottom: Float,
    val bY: Float,
    val tY: Float,
)

/**
 * Draws the connectors between the matching chunks of the two diff columns.
 * 
 * @param chunks The list of diff chunks to render connectors for.
 * @param scrollY The vertical scroll position, used as the default for both column offsets.
 * @param lineHeight The height of each line.
 * @param width The total width of the gutter.
 * @param xOffset Vertical scroll offset of the left column.
 * @param yOffset Vertical scroll offset of the right column.
 * @param modifier Modifier for the container.
 */
@Composable
fun GutterComponent(
    chunks: List<DiffChunk>,
    scrollY: Int,
    scrollX: Int,
    lineHeight: Dp = 20.dp,
    width: Dp = 48.dp,
    xOffset: Int = scrollY,
    yOffset: Int = scrollY,
    modifier: Modifier = Modifier,
) {

    // Rebuilt only when one of these keys changes. Size is read inside the lambda at draw time, so
    // a resize needs no key.
    val drawGutterLine = remember<DrawScope.() -> Unit>(lineHeight, xOffset, yOffset, chunks) {
        {
            // Pixel conversion needs the DrawScope density, so it happens on each draw.
            val lineHeightPx = lineHeight.toPx()
            val gutterWidth = size.width
            val gutterHeight = size.height
            val midX = gutterWidth / 2f
            val xOffsetFloat = xOffset.toFloat()
            val yOffsetFloat = yOffset.toFloat()
            chunks.forEach { chunk ->
                val bounds = when (chunk.type) {
                    ChangeType.ADD -> {
                        // ADD has no lines on the left, so the left edge collapses to one point at
                        // rawStartA. With 20px lines, rawStartA 3 and offset 10, yTop = yBottom =
                        // 50.
                        val startY = chunk.rawStartA * lineHeightPx
                        val yTop = startY - xOffsetFloat
                        val yBottom = yTop
                        val bY = chunk.startB * lineHeightPx
                        // endB is inclusive, hence the +1. With startB 2 and endB 4, the span runs
                        // from 40 to 100 px, which is three lines.
                        val tY = (chunk.endB + 1) * lineHeightPx

                        HunkBounds(
                            yTop = yTop,
                            yBottom = yBottom,
                            bY = bY - yOffsetFloat,
                            tY = tY - yOffsetFloat,
                        )
                    }
                    ChangeType.DELETE -> {
                        // DELETE mirrors ADD: the right edge collapses to a point at rawStartB.
                        val startY = chunk.startA * lineHeightPx
                        val yTop = startY - xOffsetFloat
                        val end = (chunk.endA + 1) * lineHeightPx
                        val yBottom = end - xOffsetFloat
                        val bYRaw = chunk.rawStartB * lineHeightPx
                        val bY = bYRaw - yOffsetFloat

                        HunkBounds(
                            yTop = yTop,
                            yBottom = yBottom,
                            bY = bY,
                            tY = bY,
                        )
                    }
                    ChangeType.CHANGE -> {
                        val startY = chunk.startA * lineHeightPx
                        val yTop = startY - xOffsetFloat
                        val end = (chunk.endA + 1) * lineHeightPx
                        val yBottom = end - xOffsetFloat
                        val bY = chunk.startB * lineHeightPx
                        val tY = (chunk.endB + 1) * lineHeightPx

                        HunkBounds(
                            yTop = yTop,
                            yBottom = yBottom,
                            bY = bY - yOffsetFloat,
                            tY = tY - yOffsetFloat,
                        )
                    }
                }
                // Destructuring is positional, taking the first four components of HunkBounds in
                // this order.
                val (yTop, yBottom, bY, tY) = bounds

                // Draw only when either side of the chunk overlaps the gutter's height.
                val isVisible =
                    (yBottom >= 0 && yTop <= gutterHeight) || (tY >= 0 && bY <= gutterHeight)

                // Values can be negative or past the height after scrolling; a chunk is skipped
                // only when it is off-screen on both sides.
                if (!isVisible) return@forEach

                // Control points sit at midX, one third of the way from the A edge to the B edge.
                // For example, yTop 0 and bY 60 give 20.
                val path = Path().apply {
                    // Start at the top line of A, left
                    moveTo(0f, yTop)

                    // Curve to the top line of B, right
                    quadraticTo(
                        midX,
                        (2 * yTop + bY) / 3,
                        gutterWidth, bY
                    )

                    // Draw down to the bottom line of B, right
                    lineTo(gutterWidth, tY)

                    // Curve back to the bottom line of A, left
                    // Control point symmetrical with the top curve to make a lobe
                    quadraticTo(
                        midX,
                        (2 * yBottom + tY) / 3,
                        0f, yBottom
                    )

                    // Closing draws the left edge from yBottom back to yTop.
                    close()
                }

                // Fill the bridge with the chunk's color at reduced opacity
                drawPath(
                    path = path,
                    color = chunk.getTypeColor().copy(alpha = 0.35f),
                )
            }
        }
    }

    Box(
        modifier = modifier
            .width(width)
            .fillMaxHeight(),
        content = {
            Canvas(
                modifier = Modifier.matchParentSize(),
                onDraw = drawGutterLine,
            )
        }
    )
}
