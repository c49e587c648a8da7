package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * Awareness state made of the user's info and cursor info.
 */
@Serializable
data class AwarenessState(
    val user: UserInfo,
    val cursor: CursorInfo,
)
