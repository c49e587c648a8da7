/*
 * Orders clipboard items by createdAt ascending, so the earliest created item sorts first.
 */
package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.domain.model.ClipboardItem

class AppEntryComparator : Comparator<ClipboardItem> {
    override fun compare(a: ClipboardItem, b: ClipboardItem): Int {
        return compareValues(a.createdAt, b.createdAt)
    }
}
