/*
 * Models the contact reply: support channels, the notice board and UPI details, all optional
 * strings inside a success envelope.
 */
package com.ixvatia.network

import com.google.gson.annotations.SerializedName

data class ContactResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: ContactData? = null
)

/** The notice board is HTML. */
data class ContactData(
    val whatsapp: String? = null,
    val phone: String? = null,
    val telegram: String? = null,
    @SerializedName("notice_board") val noticeBoard: String? = null,
    @SerializedName("upi_id") val upiId: String? = null,
    @SerializedName("manual_upi") val manualUpi: String? = null
)
