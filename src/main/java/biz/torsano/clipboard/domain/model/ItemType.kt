package biz.torsano.clipboard.domain.model

/**
 * Enumeration of supported item types.
 */
enum class ItemType {
    /**
     * Reordering constants changes their ordinal() values.
     */
    PASSWORD, SECURE_NOTE, DOCUMENT, FILE, CREDIT_CARD, IDENTITY, BANK_ACCOUNT
}
