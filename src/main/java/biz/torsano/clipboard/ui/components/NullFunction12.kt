/*
 * A singleton function object that ignores its argument and always returns null.
 */
package biz.torsano.clipboard.ui.components

object NullFunction12 : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
