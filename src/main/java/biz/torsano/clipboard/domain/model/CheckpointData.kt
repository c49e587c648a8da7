package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * Checkpoint state together with the time it was taken.
 */
@Serializable
data class CheckpointData(
    val checkpointState: String,
    val timestamp: Long = System.currentTimeMillis(),
)
