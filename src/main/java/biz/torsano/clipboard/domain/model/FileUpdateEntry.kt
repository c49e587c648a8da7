/*
 * Serializable wrapper that carries a list of FileEntry items as one payload.
 */
package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class FileUpdateEntry(val fileEntries: List<FileEntry>)
