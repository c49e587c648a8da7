package biz.torsano.clipboard.domain.model

import androidx.compose.ui.graphics.Color

/**
 * Represents a remote user's cursor position in the shared clipboard.
 */
data class RemoteCursor(
    val position: Int,
    val color: Color,
    val name: String
)
