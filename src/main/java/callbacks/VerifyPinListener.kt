package callbacks

import app.model.LoginCredentials
import com.elrilio.android.sdk.PasswordManagerComponentWithPin

/**
 * A PIN typed on the VERIFY screen is checked by the component.
 */
class VerifyPinListener(
    private val pinComponent: PasswordManagerComponentWithPin
) : (String, LoginCredentials) -> Unit {
    override fun invoke(pin: String, account: LoginCredentials) {
        pinComponent.verifyPin(pin)
    }
}
