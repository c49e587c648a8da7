/*
 * Serializable cursor state: an integer position plus optional anchor and head, both null unless
 * given.
 */
package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class CursorInfo(
    val position: Int,
    val anchor: RelativePosition? = null,
    val head: RelativePosition? = null
)
