/*
 * Serializable message keyed by type, room, client and creator ids, carrying a free-form JSON
 * payload. The timestamp falls back to the current epoch milliseconds when it is omitted.
 */
package biz.torsano.clipboard.domain.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.Serializable

@Serializable
data class AwarenessMessage(
    val type: String,
    val roomId: String,
    val clientId: String,
    val creatorUserId: String,
    val timestamp: Long = System.currentTimeMillis(),
    val data: JsonObject
)
