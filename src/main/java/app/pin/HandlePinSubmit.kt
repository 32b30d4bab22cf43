/*
 * Handles a submitted PIN by marking pendingScreenReturn, configuring the PIN screen in CREATE
 * mode with the stored user name and the entered PIN, and then showing screen 3.
 */
package app.pin

import app.model.LoginCredentials
import com.elrilio.android.sdk.PasswordManagerComponentWithPin
import com.elrilio.android.sdk.ui.views.PinScreen

internal class HandlePinSubmit(
    private val pinComponent: PasswordManagerComponentWithPin
) : (String) -> Unit {
    override fun invoke(pin: String) {
        pinComponent.pendingScreenReturn = true
        val pinModule = pinComponent.pinModule
        val email = pinModule.storedUserName()
        val viewBinding = pinComponent.viewBinding
        // Requires storedUserName() to be non-null, because the !! throws NullPointerException
        // otherwise.
        viewBinding.pinScreen.configure(
            screenType = PinScreen.ScreenType.CREATE,
            account = LoginCredentials(
                username = email!!,
                password = pin,
            ),
        )
        pinComponent.showScreen(3)
    }
}
