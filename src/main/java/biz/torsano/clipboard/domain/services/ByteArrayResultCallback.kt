/*
 * Wraps a continuation as a plain callback, so each invocation resumes it with the received
 * byte-array result.
 */
package biz.torsano.clipboard.domain.services

import kotlinx.coroutines.CancellableContinuation

internal class ByteArrayResultCallback(
    private val continuation: CancellableContinuation<Result<ByteArray>>
) : (Result<ByteArray>) -> Unit {
    override fun invoke(result: Result<ByteArray>) {
        continuation.resume(result, null)
    }
}
