package callbacks

import com.elrilio.android.sdk.PasswordManagerComponentWithPin

/**
 * The PIN screen's logout button: the same reset as the HANDLE_LOGOUT intent.
 */
class PinLogoutListener(
    private val pinComponent: PasswordManagerComponentWithPin
) : () -> Unit {
    override fun invoke() {
        pinComponent.resetScreen()
    }
}
