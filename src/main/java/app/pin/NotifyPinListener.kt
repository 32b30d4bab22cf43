/*
 * Forwards each invocation to the component listener's onFinish, with no arguments or checks.
 */
package app.pin

import com.elrilio.android.sdk.PasswordManagerComponentWithPin

internal class NotifyPinListener(
    private val pinComponent: PasswordManagerComponentWithPin
) : () -> Unit {
    override fun invoke() {
        pinComponent.getListener().onFinish()
    }
}
