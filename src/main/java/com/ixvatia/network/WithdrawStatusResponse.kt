package com.ixvatia.network

data class WithdrawStatusResponse(
    val success: Boolean = false,
    val message: String? = null
)
