package biz.torsano.clipboard.domain.model

import java.time.ZonedDateTime

/**
 * Represents a single encrypted item stored in a Safe.
 */
data class SafeItem(
    val id: String,
    val safeId: String,
    val title: String,
    val type: ItemType,
    val data: SafeItemData,
    val isFavorite: Boolean = false,
    val createdAt: ZonedDateTime = ZonedDateTime.now(),
    val lastModified: ZonedDateTime = ZonedDateTime.now(),
    val attachments: List<SafeAttachment> = emptyList()
)
