package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.domain.model.FileEntry

import kotlinx.coroutines.CancellableContinuation

internal class UploadResultCallback(
    private val continuation: CancellableContinuation<Result<FileEntry>>
) : (Result<FileEntry>) -> Unit {
    override fun invoke(result: Result<FileEntry>) {
        // Bridges the upload callback to a suspended caller; invoking it twice would resume twice.
        continuation.resume(result, null)
    }
}
