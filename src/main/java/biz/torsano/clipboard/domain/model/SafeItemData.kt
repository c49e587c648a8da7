package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * Discriminated union for Safe item data types.
 */
@Serializable
sealed interface SafeItemData {
    @Serializable
    data class PasswordData(
        val username: String,
        val password: String,
        val website: String = "",
        val notes: String = ""
    ) : SafeItemData

    @Serializable
    data class SecureNoteData(
        val content: String
    ) : SafeItemData

    @Serializable
    data class DocumentData(
        val fileName: String,
        val fileSize: Long,
        val mimeType: String,
        val fileData: ByteArray
    ) : SafeItemData {
        /**
         * Data class equality would compare the ByteArray by reference, so two copies of the same
         * file would differ; this compares its contents instead.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || this::class != other::class) return false

            other as DocumentData

            if (fileName != other.fileName) return false
            if (fileSize != other.fileSize) return false
            if (mimeType != other.mimeType) return false
            if (!fileData.contentEquals(other.fileData)) return false

            return true
        }

        /**
         * Uses contentHashCode so that equal contents give equal hashes, consistent with equals.
         */
        override fun hashCode(): Int {
            var result = fileName.hashCode()
            result = 31 * result + fileSize.hashCode()
            result = 31 * result + mimeType.hashCode()
            result = 31 * result + fileData.contentHashCode()
            return result
        }
    }

    /**
     * Holds only an id; no file bytes are kept here.
     */
    @Serializable
    data class FileData(
        val attachmentId: String
    ) : SafeItemData

    @Serializable
    data class CreditCardData(
        val cardholderName: String,
        val cardNumber: String,
        val expirationDate: String,
        val cvv: String,
        val cardType: String = "",
        val pin: String = "",
        val notes: String = ""
    ) : SafeItemData

    @Serializable
    data class IdentityData(
        val firstName: String,
        val lastName: String,
        val email: String = "",
        val phone: String = "",
        val address: String = "",
        val dateOfBirth: String = "",
        val notes: String = ""
    ) : SafeItemData

    @Serializable
    data class BankAccountData(
        val accountName: String,
        val accountNumber: String,
        val routingNumber: String,
        val bankName: String,
        val accountType: String = "",
        val swiftCode: String = "",
        val notes: String = ""
    ) : SafeItemData
}
