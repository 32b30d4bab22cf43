/*
 * Empties the component's activityResultHandlers collection each time this function object is
 * invoked.
 */
package app.pin

import com.elrilio.android.sdk.PasswordManagerComponentWithPin

internal class ClearActivityResultHandlers(
    private val pinComponent: PasswordManagerComponentWithPin
) : () -> Unit {
    override fun invoke() {
        pinComponent.activityResultHandlers.clear()
    }
}
