/*
 * Restores the submit button after a failed bid attempt and toasts the exception message.
 */
package com.ixvatia.ui

import com.ixvatia.R

fun showBidError(activity: SPDPTPActivity, e: Exception) {
    activity.btnSubmit.isEnabled = true; activity.btnSubmit.text = activity.getString(R.string.bet_submit_bids)
    activity.showToast("Error: ${e.message}")
}
