package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * Discriminated union for Safe item data types: PasswordData, SecureNoteData, DocumentData,
 * FileData, CreditCardData, IdentityData and BankAccountData, each in its own file.
 */
@Serializable
sealed interface SafeItemData
