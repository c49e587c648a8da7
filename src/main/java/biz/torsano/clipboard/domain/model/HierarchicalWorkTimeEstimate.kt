package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * 层次化工作时间估算，按应用分类
 */
@Serializable
data class HierarchicalWorkTimeEstimate(
    val date: String,
    val applications: List<ApplicationWorkTime>
)
