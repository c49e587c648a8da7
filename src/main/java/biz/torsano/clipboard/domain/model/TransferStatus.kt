/*
 * Four states for a file transfer; FileTransferInfo starts in PENDING by default.
 */
package biz.torsano.clipboard.domain.model

enum class TransferStatus {
    PENDING, TRANSFERRING, COMPLETED, FAILED
}
