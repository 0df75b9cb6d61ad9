/*
 * Posts the notification carried by an ordered broadcast and uses the broadcast's request code as
 * the notification id.
 */
package com.landeren.www

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat

class AbonNotificationsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Posts only while no earlier receiver has changed the result from RESULT_OK and, on
        // Android 13 and later, only when POST_NOTIFICATIONS is granted.
        if (resultCode == Activity.RESULT_OK && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)) {
            val requestCode = intent.getIntExtra("request_code", 0)
            // Android 13 adds a type-checked getParcelableExtra; older versions use the deprecated
            // untyped form.
            val notification: Notification? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                intent.getParcelableExtra("notification", Notification::class.java)
            else
                intent.getParcelableExtra<Notification>("notification")

            notification?.also {
                val notificationManagerCompat = NotificationManagerCompat.from(context)
                // Skips posting when the user has turned notifications off for the app; a missing
                // notification extra also posts nothing.
                if (notificationManagerCompat.areNotificationsEnabled()) {
                    notificationManagerCompat.notify(requestCode, it)
                }
            }
        }
    }
}
