/*
 * A function object that ignores its argument and always returns null.
 */
package biz.torsano.clipboard.ui.components

object NullFunction1 : (Any?) -> Nothing? {
    override fun invoke(input: Any?): Nothing? {
        return null
    }
}
