/*
 * Connects the enableBiometry request to the component's optional listener.
 */
package callbacks

import com.elrilio.android.sdk.PasswordManagerComponent

/**
 * enableBiometry: runs the component's enableBiometryListener.
 */
class BiometryRequestCallback(
    private val component: PasswordManagerComponent
) : () -> Unit {
    override fun invoke() {
        // With no listener set, the call does nothing.
        component.enableBiometryListener?.invoke()
    }
}
