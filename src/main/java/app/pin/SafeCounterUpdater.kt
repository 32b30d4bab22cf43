package app.pin

import app.api.ClientOptions
import notification.NotificationScheduler
import app.sdk.SdkClientOptions

class SafeCounterUpdater(
    private val counterStore: NotificationScheduler,
    errorReporter: SdkClientOptions
) : (Int) -> Unit {

    private val errorReporter: ClientOptions = errorReporter

    /**
     * Any Exception from cancel2 is reported and swallowed, so callers never see it fail.
     */
    override fun invoke(value: Int) {
        try {
            counterStore.cancel2(value)
        } catch (e: Exception) {
            errorReporter.reporter().report(e)
        }
    }

}
