package biz.torsano.clipboard.platform

/**
 * Keeps a second copy of the program from running.
 */
interface InstanceGuard {
    /** True when this process now holds the guard; false when another copy runs. */
    fun tryAcquire(): Boolean

    fun release()
}
