package biz.torsano.clipboard.domain.model

import java.time.ZonedDateTime

/**
 * Represents a secure container for storing sensitive information.
 */
data class Safe(
    val id: String,
    val name: String,
    val description: String = "",
    val createdAt: ZonedDateTime = ZonedDateTime.now(),
    val lastModified: ZonedDateTime = ZonedDateTime.now(),
    val lastAccessed: ZonedDateTime? = null,
    val iconColor: String = "#2196F3", // Default Material Blue
    val timeoutMinutes: Int = 15, // Default auto-lock timeout
    val itemCount: Int = 0
)
