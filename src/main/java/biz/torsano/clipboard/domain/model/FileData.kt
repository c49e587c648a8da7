/*
 * Holds a file's name, encrypted bytes, MIME type and notes as a serializable SafeItemData item,
 * with hand-written equality and hashing so two instances with equal byte contents count as equal.
 */
package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * 文件名单独字段
 */
@Serializable
data class FileData(
    val fileName: String = "",
    val encryptedContent: ByteArray = byteArrayOf(),
    val mimeType: String = "",
    val notes: String = ""
) : SafeItemData {
    // Compare the byte content rather than the array reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FileData) return false
        if (fileName != other.fileName) return false
        if (!encryptedContent.contentEquals(other.encryptedContent)) return false
        if (mimeType != other.mimeType) return false
        if (notes != other.notes) return false
        return true
    }

    /**
     * Uses contentHashCode on the bytes so that instances equal under equals also hash alike,
     * combining the four fields with the multiplier 31.
     */
    override fun hashCode(): Int {
        var result = fileName.hashCode()
        result = 31 * result + encryptedContent.contentHashCode()
        result = 31 * result + mimeType.hashCode()
        result = 31 * result + notes.hashCode()
        return result
    }
}
