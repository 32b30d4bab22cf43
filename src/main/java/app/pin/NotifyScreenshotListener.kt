/*
 * Passes the enabled flag to enableScreenshotListener, and when that callback is null, invoking
 * does nothing.
 */
package app.pin

import com.elrilio.android.sdk.PasswordManagerComponentWithPin

internal class NotifyScreenshotListener(
    private val pinComponent: PasswordManagerComponentWithPin
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        pinComponent.enableScreenshotListener?.invoke(enabled)
    }
}
