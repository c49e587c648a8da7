/*
 * Serializable card record implementing SafeItemData; every field is a string with a default, so
 * partly filled objects still decode.
 */
package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class CreditCardData(
    val cardholderName: String = "",
    val cardNumber: String = "",
    val expiryMonth: String = "",
    val expiryYear: String = "",
    val cvv: String = "",
    val notes: String = ""
) : SafeItemData
