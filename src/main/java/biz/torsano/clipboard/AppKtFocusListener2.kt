package biz.torsano.clipboard

import biz.torsano.clipboard.viewmodel.ClipboardImporter
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

/**
 * WindowFocusListener that hides the clipboard panel when its window loses focus.
 */
internal class AppKtFocusListener2(private val importer: ClipboardImporter) : WindowFocusListener {
    /**
     * Regaining focus does not resume anything.
     */
    override fun windowGainedFocus(e: WindowEvent?) {
    }

    /**
     * Hides the clipboard panel, as AppKt does for the panel window.
     */
    override fun windowLostFocus(e: WindowEvent?) {
        importer.hideStatusWindow()
    }
}
