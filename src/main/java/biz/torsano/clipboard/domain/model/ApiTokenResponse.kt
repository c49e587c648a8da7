/*
 * Serializable pairing of a token string with an ActivePlan.
 */
package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

@Serializable data class ApiTokenResponse(
  val token: String,
  val plan: ActivePlan
)
