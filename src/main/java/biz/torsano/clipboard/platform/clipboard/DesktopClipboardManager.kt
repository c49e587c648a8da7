package biz.torsano.clipboard.platform.clipboard

import biz.torsano.clipboard.domain.model.ClipboardCaptureResult
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.icons.CunningLogger
import biz.torsano.clipboard.platform.ClipboardManager
import kotlinx.coroutines.flow.Flow

/**
 * Facade for platform-specific clipboard implementations
 * 
 * This class provides a unified interface to the Windows, Mac, and Linux
 * clipboard implementations by delegating to the appropriate platform-specific
 * implementation based on the detected operating system.
 */
class DesktopClipboardManager : ClipboardManager {
    private val log = CunningLogger.factory.getLogger(this)
    private val delegate: ClipboardManager
    
    init {
        log.debug("Initializing DesktopClipboardManager")
        
        // Detect the operating system once during initialization
        val osName = System.getProperty("os.name", "").lowercase()
        
        // Initialize the appropriate implementation based on OS
        delegate = when {
            // Order matters: "darwin" contains "win", so a name like that would select the Windows
            // implementation before the Mac check.
            osName.contains("win") -> {
                log.debug("Detected Windows platform")
                WindowsClipboardManager()
            }
            osName.contains("mac") -> {
                log.debug("Detected Mac platform")
                MacClipboardManager()
            }
            osName.contains("linux") || osName.contains("unix") -> {
                log.debug("Detected Linux/Unix platform")
                LinuxClipboardManager()
            }
            else -> {
                // Unknown systems get the Mac implementation rather than an exception, so
                // construction never fails on OS detection.
                log.error("Unsupported platform: $osName, using Mac implementation as fallback")
                MacClipboardManager()
            }
        }
    }
    
    /**
     * Get a flow of clipboard content changes
     */
    override fun observeChanges(): Flow<ClipboardCaptureResult?> {
        // The delegate is fixed at construction; every call forwards to it unchanged.
        return delegate.observeChanges()
    }
    
    /**
     * Set the system clipboard content
     */
    override fun setContent(item: ClipboardItem) {
        log.info("Setting clipboard content")
        delegate.setContent(item)
    }
    
    /**
     * Start monitoring the clipboard for changes
     * This method is required by the ClipboardManager interface
     */
    override fun startMonitoring() {
        log.debug("Starting clipboard monitoring")
        delegate.startMonitoring()
    }
}
