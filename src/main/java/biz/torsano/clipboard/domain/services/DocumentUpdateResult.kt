/*
 * Pairs document text with its CRDT state bytes, overriding equals, hashCode and toString so the
 * ByteArray is compared, hashed and printed by content instead of by array identity.
 */
package biz.torsano.clipboard.domain.services

/**
 * Result class for document updates to pass content and CRDT state together.
 */
data class DocumentUpdateResult(
    val content: String,
    val crdtState: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DocumentUpdateResult) return false

        if (content != other.content) return false
        if (!crdtState.contentEquals(other.crdtState)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = content.hashCode()
        // Uses contentHashCode so results that are equal by contentEquals also share a hash code.
        result = 31 * result + crdtState.contentHashCode()
        return result
    }

    override fun toString(): String =
        "DocumentUpdateResult(content=$content, crdtState=${crdtState.contentToString()})"

}
