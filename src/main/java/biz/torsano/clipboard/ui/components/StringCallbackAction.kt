package biz.torsano.clipboard.ui.components

/**
 * Binds a string to a callback as a no-argument function that passes the string on every call.
 */
class StringCallbackAction(
    private val callback: (String) -> Unit,
    private val value: String
) : () -> Unit {

    override fun invoke() {
        runCallback()
    }

    fun runCallback() {
        callback(value)
    }
}
