package com.ixvatia.network

import com.google.gson.annotations.SerializedName

/** Reply of login.php and register.php; also parsed from their error bodies. */
data class LoginResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: UserData? = null
)

/** The account as login, register and profile.php return it. */
data class UserData(
    val name: String? = null,
    val mobile: String? = null,
    @SerializedName("user_id") val userId: Int = 0,
    val balance: String? = null,
    val email: String? = null,
    @SerializedName("joined_date") val joinedDate: String? = null,
    val status: String? = null
)
