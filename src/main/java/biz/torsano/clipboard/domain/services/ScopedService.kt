package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.icons.CunningLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Serialises database operations of every service that extends this class through
 * [ioDispatcher], an IO dispatcher limited to a parallelism of one.
 */
abstract class ScopedService(protected val scope: CoroutineScope) {

    protected val logger = CunningLogger.getLogger(this)

    companion object {
        @OptIn(ExperimentalCoroutinesApi::class)
        internal val ioDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)
    }

    protected fun launchOnIo(block: suspend () -> Unit) {
        scope.launch(ioDispatcher) {
            try {
                block()
            } catch (e: Exception) {
                logger.warn("Database operation failed: ${e.message}")
            }
        }
    }

    /**
     * Unlike launchOnIo, the caller waits for the result and exceptions reach the caller.
     */
    protected suspend fun <T> runOnIo(block: suspend () -> T): T {
        return withContext(ioDispatcher) { block() }
    }

    /**
     * Like runOnIo, but a failure is logged and reported as false instead of reaching the caller.
     */
    protected suspend fun runSafely(block: suspend () -> Boolean): Boolean {
        return try {
            runOnIo(block)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.warn("Database operation failed: ${e.message}")
            false
        }
    }
}
