package biz.torsano.clipboard.platform.permissions

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.platform.mac.CoreFoundation

/**
 * The subset of ApplicationServices.framework used for the Accessibility
 * permission check.
 *
 * `AXIsProcessTrusted()` reports whether this process has been granted
 * Accessibility access; it never prompts.
 *
 * `AXIsProcessTrustedWithOptions` asks the same question but, when `options`
 * carries `kAXTrustedCheckOptionPrompt = true`, makes the OS show its Allow
 * dialog if the process is not yet trusted.
 */
internal interface ApplicationServices : Library {
    fun AXIsProcessTrusted(): Boolean

    /**
     * A null options dictionary carries no prompt key, so the call then behaves like
     * AXIsProcessTrusted and shows no dialog.
     */
    fun AXIsProcessTrustedWithOptions(options: CoreFoundation.CFDictionaryRef?): Boolean

    /**
     * Loaded eagerly on first access to the companion; on a system without
     * ApplicationServices.framework, Native.load throws, so any use of library fails there.
     */
    companion object {
        /**
         * Loads ApplicationServices.framework through JNA.
         */
        val library: ApplicationServices = Native.load(
            "ApplicationServices",
            ApplicationServices::class.java,
        )
    }
}
