package biz.torsano.clipboard.ui.components

/**
 * Function that ignores its argument and always returns null.
 */
object NullFunction : (Any?) -> Nothing? {
    /**
     * The Nothing? return type means null is the only possible result.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
