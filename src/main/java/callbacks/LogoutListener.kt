package callbacks

import com.elrilio.android.sdk.PasswordManagerComponentWithPin

/**
 * After the web app logged out: the same reset as the app's other logouts (resetScreen).
 */
class LogoutListener(
    private val pinComponent: PasswordManagerComponentWithPin
) : () -> Unit {
    override fun invoke() {
        pinComponent.resetScreen()
    }
}
