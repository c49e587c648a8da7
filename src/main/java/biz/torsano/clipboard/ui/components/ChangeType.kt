package biz.torsano.clipboard.ui.components

/**
 * How a DiffChunk differs between side A and side B.
 */
enum class ChangeType {
    ADD,
    DELETE,
    CHANGE
}
