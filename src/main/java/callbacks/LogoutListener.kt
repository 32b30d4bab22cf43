package callbacks

import com.elrilio.android.sdk.PasswordManagerComponentWithPin

/**
 * After the web app logged out: the PIN screen is reset and the web screen shown.
 */
class LogoutListener(
    private val pinComponent: PasswordManagerComponentWithPin
) : () -> Unit {
    override fun invoke() {
        pinComponent.viewBinding.pinScreen.reset()
        pinComponent.viewBinding.pinScreen.resetAttemptCount()
        pinComponent.showScreen(2)
    }
}
