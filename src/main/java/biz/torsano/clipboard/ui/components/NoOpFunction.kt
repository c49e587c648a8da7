/*
 * Shared function object that ignores any argument and always returns null.
 */
package biz.torsano.clipboard.ui.components

object NoOpFunction : (Any?) -> Nothing? {
    override fun invoke(input: Any?): Nothing? = null
}
