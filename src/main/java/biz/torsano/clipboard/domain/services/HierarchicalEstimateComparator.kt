package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.domain.model.HierarchicalWorkTimeEstimate

class HierarchicalEstimateComparator : Comparator<HierarchicalWorkTimeEstimate> {
    override fun compare(a: HierarchicalWorkTimeEstimate, b: HierarchicalWorkTimeEstimate): Int {
        // Arguments are swapped, so longer durations sort first.
        return compareValues(b.duration, a.duration)
    }
}
