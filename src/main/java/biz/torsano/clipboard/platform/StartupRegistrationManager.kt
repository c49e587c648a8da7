package biz.torsano.clipboard.platform

/**
 * Registers the program to start with the user's session.
 */
interface StartupRegistrationManager {
    fun register(): Boolean

    fun unregister(): Boolean

    fun isRegistered(): Boolean
}
