package com.elrilio.android.sdk.notification

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat

/**
 * The receiver NotificationScheduler's alarms target: it posts the Notification the alarm
 * carries, under the id it was scheduled with.
 */
class LocalNotificationTrigger : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        @Suppress("DEPRECATION")
        val notification = intent.getParcelableExtra<Notification>(NOTIFICATION_KEY) ?: return
        val id = intent.getIntExtra(NOTIFICATION_ID, 0)
        NotificationManagerCompat.from(context).notify(id, notification)
    }

    companion object {
        const val NOTIFICATION_KEY = "notification.key"
        const val NOTIFICATION_ID = "notification.id"
    }
}
