/*
 * Serializable user details; colorLight has a default, so input lacking that field decodes with
 * null.
 */
package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class UserInfo(
    val name: String,
    val color: String,
    val clientId: String,
    val colorLight: String? = null
)
