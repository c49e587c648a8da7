/*
 * Builds and returns a new object from this sticky index and the given transaction.
 */
package biz.torsano.clipboard.domain.services

import at.yrs4j.c.b.b_2
import at.yrs4j.yrslib.YrsStickyIndex

private suspend fun YrsStickyIndex.resolveStickyIndex(tx: b_2): at.yrs4j.api.b_2.a? {
    return at.yrs4j.api.b_2.a(this, tx)
}
