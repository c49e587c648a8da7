package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * Identity details.
 */
@Serializable
data class IdentityData(
    val firstName: String = "",
    val lastName: String = "",
    val email: String = "",
    val phone: String = "",
    val address: String = "",
    val notes: String = ""
) : SafeItemData
