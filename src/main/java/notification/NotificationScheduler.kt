/*
 * Schedules local notifications as exact wake-up alarms that broadcast a prebuilt Notification to
 * LocalNotificationTrigger, and cancels them later. Each alarm's PendingIntent uses the
 * notification id as its request code, so the cancel methods rebuild a matching broadcast with
 * that id. Scheduled ids live as one serialized list in shared preferences, read and written
 * through AppModule.parseIds and AppModule.serializeIds. The constructor creates the default
 * channel on Android O and later, where notifications need an existing channel.
 */
package notification

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import app.core.AppModule
import com.elrilio.android.R
import com.elrilio.android.sdk.notification.LocalNotificationTrigger

class NotificationScheduler(val context: Context) {
    /**
     * Channel id used both by the channel created in init and by every notification built in
     * scheduleNotification.
     */
    val DEFAULT_CHANNEL_ID = "notification.default.channel"
    /**
     * Extra key for the built Notification in the broadcast intent; NOTIFICATION_ID below carries
     * its id.
     */
    val NOTIFICATION_KEY = "notification.key"
    val NOTIFICATION_ID = "notification.id"
    /**
     * NOTIFICATION_LIST_KEY and NOTIFICATION_LIST_NAME hold the same string, but one names the
     * preference entry and the other the preferences file.
     */
    val NOTIFICATION_LIST_KEY = "notification.list"
    val NOTIFICATION_LIST_NAME = "notification.list"
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Notification channel"
            val description = "Channel description"
            val importance = 3
            val channel = NotificationChannel(DEFAULT_CHANNEL_ID, name, importance)
            channel.description = description

            val notificationManager = context.getSystemService(NotificationManager::class.java) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
    /**
     * Clears the stored id list to an empty string before cancelling the alarm for each parsed id.
     * If the read returns null, nothing is cleared or cancelled.
     */
    fun cancelAll() {
        val notificationIntent = Intent(context, LocalNotificationTrigger::class.java)
        val prefs = context.getSharedPreferences(NOTIFICATION_LIST_NAME, 0)
        val json = prefs.getString(NOTIFICATION_LIST_KEY, "")
        var ids: List<Number>

        if (json != null) {
            ids = AppModule.parseIds(json)
            val editor = prefs.edit()
            editor.putString(NOTIFICATION_LIST_KEY, "")
            editor.commit()
        } else {
            ids = emptyList()
        }

        for (id in ids) {
            val i = id.toInt()
            // Same target class, request code and flags as scheduleNotification, so
            // AlarmManager.cancel matches the scheduled alarm; intent extras play no part in that
            // match.
            val pendingIntent = PendingIntent.getBroadcast(context, i, notificationIntent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE  else PendingIntent.FLAG_UPDATE_CURRENT )

            if (pendingIntent != null) {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

                pendingIntent?.let { alarmManager.cancel(it) }
            }
        }
    }

    fun cancel(id: Int) {
        val notificationIntent = Intent(context, LocalNotificationTrigger::class.java)
        val pendingIntent = PendingIntent.getBroadcast(context, id, notificationIntent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE  else PendingIntent.FLAG_UPDATE_CURRENT)
        if (pendingIntent != null) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent)

            // remove object
            val prefs = context.getSharedPreferences(NOTIFICATION_LIST_NAME, 0)
            val json = prefs.getString(NOTIFICATION_LIST_KEY, "")
            if (json != null) {
                val notificationIds = AppModule.parseIds(json)
                notificationIds.remove(id)
                val editor = prefs.edit()
                editor.putString(NOTIFICATION_LIST_KEY, AppModule.serializeIds(notificationIds))
                editor.commit()
            }
        }
    }

    fun scheduleNotification(notification: NotificationData, activityToOpen: Class<*>) {
        val notificationIntent = Intent(context, LocalNotificationTrigger::class.java)

        // Launch activity when user taps on the notification
        val activityIntent = Intent(context, activityToOpen)
        activityIntent.putExtra("redirectUrl", notification.redirectUrl)
        // SINGLE_TOP with CLEAR_TOP brings an existing instance of the activity forward, closing
        // activities above it, rather than starting another one.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The notification id as request code keeps each notification's tap intent separate
        // instead of sharing one PendingIntent.
        val contentIntent = PendingIntent.getActivity(context, notification.notificationId, activityIntent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE  else PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
            .setContentIntent(contentIntent)
            .setSmallIcon(R.drawable.icon_greyscale)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setWhen(notification.time)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        val notificationToSchedule = builder.build()

        notificationIntent.putExtra(NOTIFICATION_KEY, notificationToSchedule)
        notificationIntent.putExtra(NOTIFICATION_ID, notification.notificationId)

        // Same flag choice as in cancel and cancelAll, written with the version comparison
        // reversed.
        val pendingIntent = PendingIntent.getBroadcast(context, notification.notificationId, notificationIntent, if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT  else PendingIntent.FLAG_IMMUTABLE )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC_WAKEUP treats notification.time as wall-clock epoch milliseconds and wakes the
        // device when that time passes.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, notification.time, pendingIntent)

        // save the id in prefs
        val notificationId = notification.notificationId
        val prefs = context.getSharedPreferences(NOTIFICATION_LIST_NAME, 0)
        // If the read returns null, the alarm stays scheduled but its id is not recorded, so
        // cancelAll will not cancel it.
        val json = prefs.getString(NOTIFICATION_LIST_KEY, "")
        if (json != null) {
            val notificationIds = AppModule.parseIds(json)
            notificationIds.add(notificationId)
            val editor = prefs.edit()
            editor.putString(NOTIFICATION_LIST_KEY, AppModule.serializeIds(notificationIds))
            editor.commit()
        }
    }
}
