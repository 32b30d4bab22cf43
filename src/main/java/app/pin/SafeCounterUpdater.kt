package app.pin

import app.api.ClientOptions
import notification.NotificationScheduler

class SafeCounterUpdater(
    private val counterStore: NotificationScheduler,
    errorReporter: ClientOptions
) : (Int) -> Unit {

    private val errorReporter: ClientOptions = errorReporter

    /**
     * Any Exception from cancel is reported and swallowed, so callers never see it fail.
     */
    override fun invoke(value: Int) {
        try {
            counterStore.cancel(value)
        } catch (e: Exception) {
            errorReporter.getCallback().captureException(e)
        }
    }

}
