package callbacks

import app.api.ClientOptions
import notification.NotificationData
import notification.NotificationScheduler

/**
 * scheduleNotification: schedules the local notification; a tap opens the options' client
 * activity at redirectUrl. Failures are reported.
 */
class ScheduleNotificationCallback(
    private val scheduler: NotificationScheduler,
    private val options: ClientOptions
) : (String, String, Long, String) -> Unit {
    override fun invoke(title: String, body: String, time: Long, redirectUrl: String) {
        try {
            scheduler.scheduleNotification(
                NotificationData(title, body, time, redirectUrl),
                options.getClientClass()
            )
        } catch (e: Exception) {
            options.getCallback().captureException(e)
        }
    }
}
