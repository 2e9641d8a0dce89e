/*
 * Counts a session deadline down once per second, writing hh:mm:ss into the activity's timer view
 * and switching it to the error color under five minutes. When time runs out it marks the current
 * session unavailable, then either moves from Open to Close or finishes the activity.
 */
package com.ixvatia.ui

import android.os.CountDownTimer
import androidx.core.content.ContextCompat
import com.ixvatia.R

class PannaUpdateTimer(
    durationMillis: Long,
    private val activity: PannaActivity
) : CountDownTimer(durationMillis, 1000) {

    override fun onTick(millisUntilFinished: Long) {
        // Integer division drops partial seconds, so 3725400 ms becomes 3725 s, shown as
        // "01:02:05".
        val totalSeconds = millisUntilFinished / 1000
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        val timeText = String.format("%02d:%02d:%02d", hours, minutes, seconds)
        activity.tvTimer.text = timeText

        // At 299 s the text turns to the error color, and at 300 s it stays primary.
        if (totalSeconds < 300) { // less than 5 minutes
            activity.tvTimer.setTextColor(
                ContextCompat.getColor(activity, R.color.error)
            )
        } else {
            activity.tvTimer.setTextColor(
                ContextCompat.getColor(activity, R.color.primary)
            )
        }
    }

    override fun onFinish() {
        activity.tvTimer.text = "00:00:00"
        activity.tvTimer.setTextColor(
            ContextCompat.getColor(activity, R.color.error)
        )

        // Only "Open" is matched here, so any other session value takes the Close branch.
        if (activity.selectedSession == "Open") {
            activity.isOpenSessionAvailable = false

            if (activity.isCloseSessionAvailable) {
                // selectedSession is set before the button and timer refresh calls, so both run
                // with Close already selected.
                activity.selectedSession = "Close"
                activity.updateSessionButtons()
                activity.updateTimer()
                activity.showToast(
                    activity.getString(R.string.session_open_switched)
                )
            } else {
                activity.showToast(activity.getString(R.string.market_fully_closed))
                activity.finish()
            }
        } else {
            activity.isCloseSessionAvailable = false
            activity.showToast("Close session closed! Market is now fully closed.")
            activity.finish()
        }
    }
}
