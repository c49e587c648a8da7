package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * Yjs 相对位置信息
 */
@Serializable
data class RelativePosition(
    val client: Int,
    val clock: Int,
    val type: String? = "YTextRef",
    val index: Int? = null,
    val assoc: Int = 0
)
