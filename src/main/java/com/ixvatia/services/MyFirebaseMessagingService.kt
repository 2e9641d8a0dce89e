package com.ixvatia.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.ixvatia.R
import com.ixvatia.ui.HomeActivity
import com.ixvatia.utils.PreferenceManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "FCMService"
        private const val CHANNEL_ID = "Bheedu555_notifications"
        private const val CHANNEL_NAME = "BHEEDU 555 Notifications"
        private const val RESULT_CHANNEL_ID = "Bheedu555_results"
        private const val RESULT_CHANNEL_NAME = "Game Results"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        Log.d(TAG, "From: ${remoteMessage.from}")

        var title = "BHEEDU 555"
        var body = ""
        var notificationType = "general"
        val extraData = mutableMapOf<String, String>()

        // Check if message contains notification payload
        remoteMessage.notification?.let { notification ->
            title = notification.title ?: title
            body = notification.body ?: body
        }

        // Check if message contains data payload
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: ${remoteMessage.data}")
            
            // Get notification type from data
            notificationType = remoteMessage.data["type"] ?: "general"
            
            // Override with data payload values if present
            title = remoteMessage.data["title"] ?: title
            // Data values override the notification payload. The body falls back to the "message"
            // key, then to the notification body, then to "".
            body = remoteMessage.data["body"] ?: remoteMessage.data["message"] ?: body
            
            // Extract extra data for rich notifications
            extraData.putAll(remoteMessage.data)
        }

        // Determine if this is a result notification
        val isResultNotification = notificationType == "result" || 
                                   title.contains("Result", ignoreCase = true) ||
                                   body.contains("Result Announced", ignoreCase = true)

        // Show notification with appropriate styling
        if (body.isNotEmpty() || title.isNotEmpty()) {
            // Reached unless a payload set both title and body to empty strings, since the title
            // starts as the app name. A result is flagged by type "result", any title containing
            // "Result", or a body containing "Result Announced".
            if (isResultNotification) {
                sendResultNotification(title, body, extraData)
            } else {
                sendGeneralNotification(title, body)
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "New FCM token: $token")
        // Save token to preferences
        PreferenceManager(this).fcmToken = token
    }

    private fun sendGeneralNotification(title: String, messageBody: String) {
        // Create intent to open HomeActivity
        val intent = Intent(this, HomeActivity::class.java).apply {
            // CLEAR_TOP reuses an existing HomeActivity and finishes the activities above it,
            // instead of stacking another copy.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        // FLAG_IMMUTABLE sets the mutability that Android 12+ requires to be declared. Every
        // general notification gets this same PendingIntent, so it is not one-shot: a tap on one
        // leaves the others' taps working.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Load large icon
        val largeIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_launcher)

        // Build the notification
        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setLargeIcon(largeIcon)
            .setContentTitle("📢 $title")
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setColor(Color.parseColor("#6366F1"))
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText(messageBody)
                .setBigContentTitle("📢 $title")
                .setSummaryText("BHEEDU 555"))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Create notification channel for Android 8.0+
        createNotificationChannels(notificationManager)

        // Truncating the millisecond clock to Int keeps only its low 32 bits, so the id can be
        // negative. Messages arriving in different milliseconds get separate ids and stack; two in
        // the same millisecond share one, and the second replaces the first.
        val notificationId = System.currentTimeMillis().toInt()
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    private fun sendResultNotification(title: String, messageBody: String, extraData: Map<String, String> = emptyMap()) {
        // Create intent to open HomeActivity with result flag
        val intent = Intent(this, HomeActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("from_notification", true)
        }

        // A request code of its own: PendingIntents match on request code and Intent without its
        // extras, so with the general one's code 0 the first of the two made would be handed back
        // for both, extras and all.
        val pendingIntent = PendingIntent.getActivity(
            this,
            1,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Load large icon
        val largeIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_launcher)

        // Create formatted result message
        val formattedBody = formatResultMessage(messageBody, extraData)

        // Build the notification with big text style
        val notificationBuilder = NotificationCompat.Builder(this, RESULT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setLargeIcon(largeIcon)
            .setContentTitle("🎯 $title")
            .setContentText(formattedBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setColor(Color.parseColor("#6366F1"))
            .setColorized(true)
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText(formattedBody)
                .setBigContentTitle("🎯 $title")
                .setSummaryText("Game Result"))
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Create notification channels for Android 8.0+
        createNotificationChannels(notificationManager)

        val notificationId = System.currentTimeMillis().toInt()
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    private fun formatResultMessage(body: String, extraData: Map<String, String> = emptyMap()): String {
        // Check if we have structured result data
        val fullResult = extraData["full_result"] ?: ""
        val openDigit = extraData["open_digit"] ?: ""
        val closeDigit = extraData["close_digit"] ?: ""
        val openPanna = extraData["open_panna"] ?: ""
        val closePanna = extraData["close_panna"] ?: ""
        val session = extraData["session"] ?: ""

        // If we have structured data, create a formatted message
        return if (fullResult.isNotEmpty() || openDigit.isNotEmpty() || closeDigit.isNotEmpty()) {
            buildString {
                // Any session other than "Open", including a missing one, is shown as CLOSE.
                val sessionEmoji = if (session.equals("Open", ignoreCase = true)) "🟢" else "🔴"
                val sessionName = if (session.equals("Open", ignoreCase = true)) "OPEN" else "CLOSE"
                
                append("$sessionEmoji $sessionName Session\n\n")
                
                append("┏━━━━━━━━━━━━━━━━━━┓\n")
                
                if (fullResult.isNotEmpty()) {
                    // Pad the result number for consistent formatting (4 spaces on each side)
                    append("┃    ✨ $fullResult ✨    ┃\n")
                } else {
                    // Build pattern: Open Panna - Open Digit - Close Digit - Close Panna
                    val resultPattern = buildList {
                        if (openPanna.isNotEmpty()) add(openPanna)
                        if (openDigit.isNotEmpty()) add(openDigit)
                        if (closeDigit.isNotEmpty()) add(closeDigit)
                        if (closePanna.isNotEmpty()) add(closePanna)
                    }.joinToString("-")
                    append("┃    ✨ $resultPattern ✨    ┃\n")
                }
                
                append("┗━━━━━━━━━━━━━━━━━━┛\n\n")
                append("📱 Tap to view details")
            }
        } else {
            // Fallback: format the body by its session, using the digit in parentheses
            if (body.contains("Open", ignoreCase = true)) {
                val openDigit = extractDigit(body)
                buildString {
                    append("🟢 OPEN Session\n\n")
                    append("┏━━━━━━━━━━━━━━━━━━┓\n")
                    append("┃      ✨ $openDigit ✨      ┃\n")
                    append("┗━━━━━━━━━━━━━━━━━━┛\n\n")
                    append("📱 Tap to view details")
                }
            } else if (body.contains("Close", ignoreCase = true)) {
                val closeDigit = extractDigit(body)
                buildString {
                    append("🔴 CLOSE Session\n\n")
                    append("┏━━━━━━━━━━━━━━━━━━┓\n")
                    append("┃      ✨ $closeDigit ✨      ┃\n")
                    append("┗━━━━━━━━━━━━━━━━━━┛\n\n")
                    append("📱 Tap to view details")
                }
            } else {
                // Last resort - return original body
                body
            }
        }
    }

    /**
     * Returns the first number in parentheses, with inner spaces allowed: "Result (7)" gives "7"
     * and "( 45 )" gives "45". Returns "?" when there is none.
     */
    private fun extractDigit(body: String): String {
        val regex = """\(\s*(\d+)\s*\)""".toRegex()
        val match = regex.find(body)
        return match?.groupValues?.get(1) ?: "?"
    }

    private fun createNotificationChannels(notificationManager: NotificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // General channel
            val generalChannel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "General notifications and updates"
                enableLights(true)
                lightColor = Color.parseColor("#6366F1")
                enableVibration(true)
            }
            notificationManager.createNotificationChannel(generalChannel)

            // Results channel (high priority)
            val resultChannel = NotificationChannel(
                RESULT_CHANNEL_ID,
                RESULT_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Game result announcements"
                enableLights(true)
                lightColor = Color.parseColor("#10B981")
                enableVibration(true)
                // Waits 0 ms, vibrates 300 ms, pauses 200 ms, then vibrates 300 ms.
                vibrationPattern = longArrayOf(0, 300, 200, 300)
            }
            notificationManager.createNotificationChannel(resultChannel)
        }
    }
}
