/*
 * Firebase messaging service that turns incoming push messages into notifications and stores new
 * tokens in the user session. Its instance initializer creates the notification channel from the
 * push preferences on Android O and later. Each message is mapped to a title, text, target
 * activity and icon. The result is built into a notification and sent in an ordered broadcast that
 * is limited by a permission, so that AbonNotificationsReceiver posts it only while the result
 * code is still RESULT_OK.
 */
package com.landeren.www

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import com.landeren.www.card.DeviceActivity
import com.landeren.www.card.LetterActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class AbonMessagingService : FirebaseMessagingService() {
    companion object {
        /**
         * Delay, vibrate, pause, vibrate in milliseconds: it starts at once, then runs 250 ms on,
         * 250 ms off and 250 ms on.
         */
        private val vibrationPattern = longArrayOf(0, 250, 250, 250)
    }

    /**
     * TaskStackBuilder places the parent activities declared for the target beneath it, so Back
     * leads into the app. Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent slot
     * and replaces its extras. Android S and later require an explicit mutability flag, hence
     * FLAG_IMMUTABLE.
     */
    private fun createPendingIntent(intent: Intent): PendingIntent? {
        val stackBuilder = TaskStackBuilder.create(this)

        stackBuilder.addNextIntentWithParentStack(intent)

        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else
            PendingIntent.FLAG_UPDATE_CURRENT

        return stackBuilder.getPendingIntent(0, flags)
    }

    /**
     * Reads the ringtone preference and defaults to the system notification sound; a stored empty
     * string yields null, which means no sound.
     */
    private val ringtoneUri: Uri?
        get() {
            val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()
            val ringtoneUri = PreferencesProvider.preferences.getString("push_notifications_ringtone", ringtone)
            return if (!ringtoneUri.isNullOrEmpty()) {
                Uri.parse(ringtoneUri)
            } else null
        }

    private fun storeToken(token: String?) {
        // A null token is stored as an empty string; the session writes it to preferences.
        UserSession.fcmToken = token ?: ""
    }

    init {
        // A channel's sound, lights and vibration are fixed once the channel exists, so creating
        // it again with the same id does not apply changed preferences.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val id = "AbonMessagingServiceChannel"
            val channel = NotificationChannel(id, AbonApplication.getAppContext()
                .resources.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
            channel.setSound(ringtoneUri, null)
            if (PreferencesProvider.preferences.getBoolean("push_notifications_light", true)) {
                channel.enableLights(true)
                channel.lightColor = Color.BLUE
            }
            if (PreferencesProvider.preferences.getBoolean("push_notifications_vibrate", true)) {
                channel.enableVibration(true)
                channel.vibrationPattern = vibrationPattern
            }
            val notificationManager = AbonApplication.getAppContext().getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        var title: String? = null
        var text: String? = null
        var intent: Intent? = null
        var smallIcon: Int? = null
        if (message.data.isNotEmpty()) {
            val type = message.data["type"]
            title = message.data["title"]
            text = message.data["body"]

            // Letter and counter messages are dropped when no user is logged in; a missing or
            // non-numeric accId becomes 0.
            if (type == "NEW_LETTER") {
                if (!UserSession.isLoggedIn) return
                val accId = message.data["accId"]
                intent = Intent(this, LetterActivity::class.java).apply {
                    putExtra("acc_id", accId?.toIntOrNull() ?: 0)
                }
                smallIcon = R.drawable.ic_notification_letter
            } else if (type == "SEND_COUNTER") {
                if (!UserSession.isLoggedIn) return
                val accId = message.data["accId"]
                intent = DeviceActivity.newIntent(accId?.toIntOrNull() ?: 0, this)
                smallIcon = R.drawable.ic_notification_counter
            }
        } else if (message.notification != null) {
            title = message.notification?.title
            text = message.notification?.body
        }

        // Every other case, including other data types and notification-only messages, opens the
        // main activity with the generic icon.
        if (intent == null) {
            intent = LandeRenActivity.newIntent(this)
        }

        if (smallIcon == null) {
            smallIcon = R.drawable.ic_notification
        }

        val pendingIntent = createPendingIntent(intent)
        val notification = NotificationCompat.Builder(this, "AbonMessagingServiceChannel")
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        if (PreferencesProvider.preferences.getBoolean("push_notifications_light", true)) {
            notification.setLights(Color.BLUE, 500, 1000)
        }

        if (PreferencesProvider.preferences.getBoolean("push_notifications_vibrate", true)) {
            notification.setVibrate(vibrationPattern)
        }

        ringtoneUri?.also { uri -> notification.setSound(uri) }

        // The receiver uses this as the notification id, so each push replaces the one shown
        // before it.
        val requestCode = 0

        val broadcastIntent = Intent("com.landeren.www.ABON_SHOW_NOTIFICATION")
        broadcastIntent.putExtra("request_code", requestCode)
        broadcastIntent.putExtra("notification", notification.build())
        broadcastIntent.putExtra("intent", intent)
        // The initial result is RESULT_OK; a receiver earlier in the order can change it to stop
        // the notification from being posted.
        sendOrderedBroadcast(broadcastIntent, "com.landeren.www.PRIVATE", null, null, Activity.RESULT_OK, null, null)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        storeToken(token)
    }
}
