/*
 * Clears every scheduled notification through the scheduler.
 */
package callbacks

import app.api.ClientOptions
import notification.NotificationScheduler

/**
 * removeAllNotifications: cancels every scheduled notification. Failures are reported.
 */
class RemoveAllNotificationsCallback(
    private val scheduler: NotificationScheduler,
    private val options: ClientOptions
) : () -> Unit {
    override fun invoke() {
        try {
            // Any exception stays here, so the caller never sees it.
            scheduler.cancelAll()
        } catch (e: Exception) {
            // The failure goes to the options' error reporter and nothing is rethrown.
            options.getCallback().captureException(e)
        }
    }
}
