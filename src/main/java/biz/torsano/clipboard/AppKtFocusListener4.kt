package biz.torsano.clipboard

import biz.torsano.clipboard.viewmodel.ClipboardImporter
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

/**
 * WindowFocusListener that cancels the import when the window loses focus.
 */
internal class AppKtFocusListener4(private val importer: ClipboardImporter) : WindowFocusListener {
    /**
     * Regaining focus does not restart the import.
     */
    override fun windowGainedFocus(e: WindowEvent?) {
    }

    /**
     * Losing focus discards the import entirely, unlike the pausing listener.
     */
    override fun windowLostFocus(e: WindowEvent?) {
        importer.cancelImport()
    }
}
