/*
 * Serializable snapshot of a clipboard item: its timestamp, title and content.
 */
package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class ClipboardItemReference(
    val timestamp: Long,
    val title: String,     // 标题
    val content: String    // 内容
)
