/*
 * Serializable plan description; every field has a default, so a bare ActivePlan() yields the free
 * plan values written below.
 */
package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * When decoding with kotlinx.serialization, any property missing from the input falls back to
 * these defaults.
 */
@Serializable data class ActivePlan(
  val id: String =     "free-v1",
  val features: List<String> =   listOf("annoy", "basic-sync", "file-share"),
  val displayName: String =   "Free Plan",
  val abo: Boolean =   false,
  val limits: Map<String, Long> =   mapOf("maxRooms" to 1000L,
      "maxFileSizePerFile" to 10L,
      "maxTotalStorage" to 10485760L,
      "maxUsersPerRoom" to 10485760L,
      "maxFileRetentionDays" to 10485760L,
      "maxItemSizeBytesPerYear" to 10485760L)
)
