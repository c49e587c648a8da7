/*
 * Orders work-time estimates by totalMinutes descending; the swapped arguments put 90 minutes
 * before 30.
 */
package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.domain.model.WorkTimeEstimate

class WorkTimeEstimateComparator : Comparator<WorkTimeEstimate> {
    override fun compare(a: WorkTimeEstimate, b: WorkTimeEstimate): Int {
        return compareValues(b.totalMinutes, a.totalMinutes)
    }
}
