/*
 * Serializable error payload: a required message and an integer code that defaults to 500.
 */
package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class ErrorData(
    val message: String,
    val errorCode: Int = 500
)
