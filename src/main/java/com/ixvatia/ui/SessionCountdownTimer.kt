/*
 * Counts down the time left in the selected session, refreshing the activity's timer view once per
 * second with hours, minutes and seconds. When time runs out, an ending open session hands over to
 * the close session if that is still available; otherwise the activity shows a closing message and
 * finishes.
 */
package com.ixvatia.ui

import android.os.CountDownTimer
import androidx.core.content.ContextCompat
import com.ixvatia.R

class SessionCountdownTimer(
    millisInFuture: Long,
    private val activity: SPDPTPActivity
) : CountDownTimer(millisInFuture, 1000) {

    override fun onTick(millisUntilFinished: Long) {
        // For example, 3725000 ms gives 1 hour, 2 minutes and 5 seconds, shown as "01:02:05";
        // hours are not capped.
        val hours = millisUntilFinished / 3600000
        val minutes = (millisUntilFinished % 3600000) / 60000
        val seconds = (millisUntilFinished % 60000) / 1000

        activity.tvTimer.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)

        // Highlight the last five minutes
        val color = if (millisUntilFinished < 300000) R.color.error else R.color.primary
        activity.tvTimer.setTextColor(ContextCompat.getColor(activity, color))
    }

    override fun onFinish() {
        activity.tvTimer.text = "00:00:00"
        activity.tvTimer.setTextColor(ContextCompat.getColor(activity, R.color.error))

        // Both branches that yield a message fall through to the toast and finish below; only the
        // switch returns early.
        val message = when {
            activity.selectedSession == "Open" -> {
                activity.isOpenSessionAvailable = false
                if (activity.isCloseSessionAvailable) {
                    // Switch to the close session and keep the screen open
                    activity.selectedSession = "Close"
                    activity.updateSessionButtons()
                    activity.updateTimer()
                    activity.showToast(activity.getString(R.string.session_open_switched))
                    return
                } else {
                    activity.getString(R.string.market_fully_closed)
                }
            }
            else -> {
                // Any session value other than "Open" takes this branch, not just "Close".
                activity.isCloseSessionAvailable = false
                "Close session closed! Market is now fully closed."
            }
        }

        activity.showToast(message)
        activity.finish()
    }
}
