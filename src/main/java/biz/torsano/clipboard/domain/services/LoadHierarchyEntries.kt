package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.domain.model.ClipboardItem

import java.time.LocalDate
import java.time.ZoneId

/** Loads activity entries for hierarchy view for the given date range. */
internal suspend fun WorkTimeViewModel.loadHierarchyEntries(start: LocalDate, end: LocalDate): List<ClipboardItem> =
    activityRepository.loadBetween(
        start.atStartOfDay(ZoneId.systemDefault()),
        end.plusDays(1).atStartOfDay(ZoneId.systemDefault())
    )
