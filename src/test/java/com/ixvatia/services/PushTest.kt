/*
 * Tests hand data-only messages to MyFirebaseMessagingService under Robolectric and inspect what
 * the shadow NotificationManager posted. Each push builds a fresh service, notes the notifications
 * already posted, delivers the message and returns the one new notification. The tests then check
 * its channel, title and text, and the intent its content PendingIntent holds. Each test calls
 * TestBackend.reset first, so the Firebase init provider is started before any service is built.
 */
package com.ixvatia.services

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.ixvatia.TestBackend
import com.ixvatia.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 8: a push handed to the messaging service is posted on its channel and a tap opens Home. */
@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * New notifications are told apart by identity (===), not equality, so one that matches an
     * earlier push still counts; single() fails the test if a message posts none or more than one.
     */
    private fun push(vararg data: Pair<String, String>): Notification {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val before = manager.allNotifications
        service.onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").setData(mapOf(*data)).build())
        return manager.allNotifications.single { posted -> before.none { it === posted } }
    }

    /**
     * A missing title or text reads as the string "null" rather than throwing, so the assertions
     * fail on the value.
     */
    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun resultAndGeneralPushesArePostedOnTheirChannelsAndOpenHome() {
        TestBackend.reset()

        val result = push("type" to "result", "title" to "Sunrise Result", "body" to "Sunrise close result",
            "full_result" to "128-10-370", "session" to "Close")
        assertEquals("Bheedu555_results", result.channelId)
        assertEquals("🎯 Sunrise Result", result.title)
        // The text is the assertion message, so a failure shows the whole body.
        assertTrue(result.text, result.text.startsWith("🔴 CLOSE Session") && "✨ 128-10-370 ✨" in result.text)
        val openResult = shadowOf(result.contentIntent).savedIntent
        assertEquals(HomeActivity::class.java.name, openResult.component!!.className)
        assertTrue(openResult.getBooleanExtra("from_notification", false))

        val general = push("title" to "Offer", "message" to "Double bonus on deposits today")
        assertEquals("Bheedu555_notifications", general.channelId)
        assertEquals("📢 Offer", general.title)
        assertEquals("Double bonus on deposits today", general.text)
        val openGeneral = shadowOf(general.contentIntent).savedIntent
        assertEquals(HomeActivity::class.java.name, openGeneral.component!!.className)
        // A general push carries no from_notification extra at all, unlike a result push.
        assertFalse(openGeneral.hasExtra("from_notification"))
    }

    /** Notifications posted before any is tapped each open Home, whichever is tapped first. */
    @Test
    fun everyPostedNotificationStillOpensHomeAfterAnotherIsTapped() {
        TestBackend.reset()
        val pushes = listOf(push("title" to "Offer", "message" to "One"), push("title" to "Offer", "message" to "Two"),
            push("type" to "result", "title" to "Sunrise Result", "body" to "Open"),
            push("type" to "result", "title" to "Noon Star Result", "body" to "Open"))
        // Each send must start an activity; four pending intents give four started intents, and a
        // missing one fails on its component.
        pushes.forEach { it.contentIntent.send() }
        pushes.forEach { assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className) }
    }
}
