package biz.torsano.clipboard.domain.model

import java.time.ZonedDateTime

/**
 * A run of clipboard copies in one application with no pause longer than the minutes per copy.
 */
data class WorkSession(
    val application: String,
    val start: ZonedDateTime,
    val end: ZonedDateTime,
    val itemCount: Int,
    val minutes: Int
)
