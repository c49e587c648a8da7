/*
 * Holds one immutable snapshot of view-model state for work time: a date range, flat and
 * hierarchical estimates, minute totals, a per-key minute map and the dates that have entries;
 * being a data class, changes come through copy().
 */
package biz.torsano.clipboard.viewmodel

import biz.torsano.clipboard.domain.model.HierarchicalWorkTimeEstimate
import biz.torsano.clipboard.domain.model.WorkTimeEstimate
import java.time.LocalDate

/**
 * Each LocalDate default calls LocalDate.now() separately, in the system clock's default zone,
 * whenever an instance is built without that argument.
 */
data class WorkTimeState(
    val selectedDate: LocalDate = LocalDate.now(),
    val startDate: LocalDate = LocalDate.now(),
    val endDate: LocalDate = LocalDate.now(),
    val workTimeEstimates: List<WorkTimeEstimate> = emptyList(),
    val hierarchicalWorkTimeEstimates: List<HierarchicalWorkTimeEstimate> = emptyList(),
    val totalMinutes: Int = 0,
    val selectedWorkTime: Int = 0,
    val minutesPerCopy: Int = 30,
    val isLoading: Boolean = false,
    val applicationSummary: Map<String, Int> = emptyMap(),
    val datesWithEntries: Set<LocalDate> = emptySet()
)
