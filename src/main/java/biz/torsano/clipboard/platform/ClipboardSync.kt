package biz.torsano.clipboard.platform

/**
 * Remembers which application had the focus before a panel opened and gives it back afterwards.
 */
interface ClipboardSync {
    /** What is known of the application that had the focus. */
    data class Focus(
        val platform: String,
        val appName: String? = null,
        val bundleId: String? = null,
        val windowId: String? = null,
        val processId: Int = 0,
        val windowHandle: Any? = null
    )

    fun captureFocus(): Focus?

    /** Restores [focusData], or the last captured focus when it is null. */
    fun restoreFocus(focusData: Focus?): Boolean
}
