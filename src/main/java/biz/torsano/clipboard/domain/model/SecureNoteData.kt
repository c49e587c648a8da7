/*
 * Serializable SafeItemData with a single content string, which may be omitted when constructing.
 */
package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class SecureNoteData(
    val content: String = ""
) : SafeItemData
