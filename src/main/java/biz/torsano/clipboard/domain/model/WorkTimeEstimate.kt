package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * Data class pour l'estimation de temps de travail
 */
@Serializable
data class WorkTimeEstimate(
    val date: String,
    val application: String,
    val totalMinutes: Int,
    @JvmField val clipboardItems: List<ClipboardItemReference>
)
