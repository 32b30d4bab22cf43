/*
 * Switches the component to screen 2 each time it is invoked and changes nothing else.
 */
package app.pin

import com.elrilio.android.sdk.PasswordManagerComponentWithPin

internal class ResetPinState(
    private val pinComponent: PasswordManagerComponentWithPin
) : () -> Unit {
    override fun invoke() {
        pinComponent.showScreen(2)
    }
}
