/*
 * Serializable document item whose content, file name and notes all default to empty strings.
 */
package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class DocumentData(
    val content: String = "",
    val fileName: String = "",
    val notes: String = "",
) : SafeItemData
