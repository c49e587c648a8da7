/*
 * Holds one pending document update as two byte arrays, plus ids and a timestamp, and can be
 * Java-serialized. Equals, hashCode and toString are written by hand so the arrays are compared,
 * hashed and printed by content rather than by reference.
 */
package biz.torsano.clipboard.domain.model

import java.io.Serializable

/**
 * 待处理的更新数据，实现 Serializable。
 */
class PendingUpdate(
    val updateId: Long? = null,
    val documentId: String,
    val updateData: ByteArray,
    val stateVector: ByteArray,
    val timestamp: Long
) : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact class must match, so a subclass instance never equals a base instance.
        if (javaClass != other?.javaClass) return false

        other as PendingUpdate

        if (updateId != other.updateId) return false
        if (documentId != other.documentId) return false
        if (!updateData.contentEquals(other.updateData)) return false
        if (!stateVector.contentEquals(other.stateVector)) return false
        if (timestamp != other.timestamp) return false

        return true
    }

    override fun hashCode(): Int {
        // A null updateId adds 0 to the hash, which fits equals treating two null ids as equal.
        var result = updateId?.hashCode() ?: 0
        result = 31 * result + documentId.hashCode()
        result = 31 * result + updateData.contentHashCode()
        result = 31 * result + stateVector.contentHashCode()
        result = 31 * result + timestamp.hashCode()
        return result
    }

    override fun toString(): String {
        // contentToString prints every byte, so the output grows with the update size.
        return "PendingUpdate(id=$updateId, documentId=$documentId, updateData=${updateData.contentToString()}, stateVector=${stateVector.contentToString()}, timestamp=$timestamp)"
    }
}
