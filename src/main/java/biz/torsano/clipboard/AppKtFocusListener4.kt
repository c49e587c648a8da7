package biz.torsano.clipboard

import biz.torsano.clipboard.viewmodel.ClipboardImporter
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

/**
 * WindowFocusListener that hides the scratch-pad panel when its window loses focus.
 */
internal class AppKtFocusListener4(private val importer: ClipboardImporter) : WindowFocusListener {
    /**
     * Regaining focus does not restart the import.
     */
    override fun windowGainedFocus(e: WindowEvent?) {
    }

    /**
     * Hides the scratch-pad panel, as AppKt does for the expanded window.
     */
    override fun windowLostFocus(e: WindowEvent?) {
        importer.hideWorkTimeWindow()
    }
}
