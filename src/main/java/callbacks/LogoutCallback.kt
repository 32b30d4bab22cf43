/*
 * Forwards the clientLogout request to the component.
 */
package callbacks

import com.elrilio.android.sdk.PasswordManagerComponent

/**
 * clientLogout: runs the component's logoutListener.
 */
class LogoutCallback(
    private val component: PasswordManagerComponent
) : () -> Unit {
    override fun invoke() {
        // A null logoutListener makes the call a no-op.
        component.logoutListener?.invoke()
    }
}
