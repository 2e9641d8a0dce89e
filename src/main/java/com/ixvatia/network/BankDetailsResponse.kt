/*
 * Models the reply that carries the account's payout details. Every field has a default, so a key
 * missing from the JSON parses as null or false instead of failing.
 */
package com.ixvatia.network

import com.google.gson.annotations.SerializedName

/** Reply of bank_details.php, for both its get and update actions. */
data class BankDetailsResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: BankData? = null
)

/**
 * Bank fields sit beside the paytm, phonepe and gpay handles; any of them may be null.
 */
data class BankData(
    @SerializedName("account_holder") val accountHolder: String? = null,
    @SerializedName("account_number") val accountNumber: String? = null,
    val ifsc: String? = null,
    @SerializedName("bank_name") val bankName: String? = null,
    val paytm: String? = null,
    val phonepe: String? = null,
    val gpay: String? = null
)
