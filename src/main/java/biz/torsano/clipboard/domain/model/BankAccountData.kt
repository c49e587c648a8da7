package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * Bank account details.
 */
@Serializable
data class BankAccountData(
    val accountName: String = "",
    val accountNumber: String = "",
    val routingNumber: String = "",
    val bankName: String = "",
    /** Free-form account type. */
    val accountType: String = "",
    val notes: String = "",
) : SafeItemData
