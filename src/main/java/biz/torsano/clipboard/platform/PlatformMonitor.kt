package biz.torsano.clipboard.platform

/**
 * The program's presence in the system shell (the tray icon and its menu).
 */
interface PlatformMonitor {
    fun install(
        onShowCunningClipboard: () -> Unit,
        onExit: () -> Unit,
        onScratchPad: () -> Unit,
        onWorkTimeEstimator: () -> Unit
    )

    fun dispose()
}
