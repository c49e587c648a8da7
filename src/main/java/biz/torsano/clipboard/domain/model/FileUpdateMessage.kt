/*
 * Serializable message whose payload is an untyped JSON object, left for receivers to interpret.
 */
package biz.torsano.clipboard.domain.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.Serializable

@Serializable
data class FileUpdateMessage(
    val data: JsonObject
)
