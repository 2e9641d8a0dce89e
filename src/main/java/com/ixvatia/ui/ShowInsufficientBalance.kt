/*
 * Re-enables the submit button and reports the available balance to two decimals, so 1249.5 shows
 * as ₹1249.50.
 */
package com.ixvatia.ui

import com.ixvatia.R

fun showInsufficientBalance(activity: SPDPTPActivity, available: Double) {
    activity.btnSubmit.isEnabled = true; activity.btnSubmit.text = activity.getString(R.string.bet_submit_bids)
    activity.showToast("Insufficient balance. Available: ₹${String.format("%.2f", available)}")
}
