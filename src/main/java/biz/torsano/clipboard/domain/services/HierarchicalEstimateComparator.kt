package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.domain.model.HierarchicalWorkTimeEstimate

class HierarchicalEstimateComparator : Comparator<HierarchicalWorkTimeEstimate> {
    override fun compare(a: HierarchicalWorkTimeEstimate, b: HierarchicalWorkTimeEstimate): Int {
        // Arguments are swapped, so the latest date sorts first.
        return compareValues(b.date, a.date)
    }
}
