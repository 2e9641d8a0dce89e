/*
 * Restores the submit button, then closes the screen when failed is null, or reports the failure
 * and refreshes the used digits.
 */
package com.ixvatia.ui

import com.ixvatia.R

fun showBidsResult(activity: SPDPTPActivity, successCount: Int, failed: String?) {
    activity.btnSubmit.isEnabled = true; activity.btnSubmit.text = activity.getString(R.string.bet_submit_bids)
    if (failed == null) { activity.showToast("$successCount bids placed successfully!"); activity.finish() }
    else {
        // With zero successes, only the failure text is shown.
        if (successCount > 0) activity.showToast("$successCount bids placed. Error: $failed")
        else activity.showToast(failed)
        activity.fetchUsedDigitsFromServer()
    }
}
