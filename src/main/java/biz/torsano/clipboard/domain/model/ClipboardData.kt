package biz.torsano.clipboard.domain.model

import java.io.Serializable

/**
 * Données brutes du clipboard par format
 */
data class ClipboardData(
    val data: Map<String, ByteArray> = emptyMap()
) : Serializable {

    // Compare le contenu des tableaux d'octets, pas leurs références
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as ClipboardData
        // Equal sizes plus every key matching means both maps hold exactly the same keys.
        if (data.size != other.data.size) return false
        for ((key, value) in data) {
            val otherValue = other.data[key] ?: return false
            if (!value.contentEquals(otherValue)) return false
        }
        return true
    }

    override fun hashCode(): Int {
        // Entries are summed, so the hash is independent of map iteration order, and content-equal
        // arrays give equal hashes, matching equals. The Int sum may overflow and wrap, which is
        // harmless for hashing.
        return data.entries.sumOf { (key, value) -> key.hashCode() * 31 + value.contentHashCode() }
    }

    /**
     * Taille totale des données en octets
     */
    fun getTotalSize(): Int {
        return data.values.sumOf { it.size }
    }
}
