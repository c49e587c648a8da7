package biz.torsano.clipboard

import biz.torsano.clipboard.viewmodel.ClipboardImporter
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

/**
 * WindowFocusListener that pauses the import when the window loses focus.
 */
internal class AppKtFocusListener2(private val importer: ClipboardImporter) : WindowFocusListener {
    /**
     * Regaining focus does not resume anything.
     */
    override fun windowGainedFocus(e: WindowEvent?) {
    }

    /**
     * Pausing keeps the import state so it can continue later, unlike the cancelling listener.
     */
    override fun windowLostFocus(e: WindowEvent?) {
        importer.pauseImport()
    }
}
