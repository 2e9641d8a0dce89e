package com.ixvatia.network

import com.google.gson.annotations.SerializedName

/** Body of login.php; the token goes under the same key register.php uses. */
data class LoginRequest(
    val mobile: String,
    val password: String,
    @SerializedName("firebase_token") val firebaseToken: String? = null
)
