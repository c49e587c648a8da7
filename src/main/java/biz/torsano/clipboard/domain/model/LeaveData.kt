package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * Leave message data: carries nothing, serialized as an empty object.
 */
@Serializable
class LeaveData
