package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * 密码数据结构
 */
@Serializable
data class PasswordData(
    val username: String = "",
    val password: String = "",
    val url: String = "",
    val notes: String = ""
) : SafeItemData
