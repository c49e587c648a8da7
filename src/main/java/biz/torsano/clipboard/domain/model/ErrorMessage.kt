/*
 * Serializable envelope that nests exactly one ErrorData under its data property.
 */
package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class ErrorMessage(
    val data: ErrorData
)
