package app.pin

import app.model.LoginCredentials
import com.elrilio.android.sdk.PasswordManagerComponentWithPin

/**
 * Runs after the right PIN unlocked the stored credentials.
 */
class PostVerifyFlow(
    private val pinComponent: PasswordManagerComponentWithPin,
    private val credentials: LoginCredentials
) {

    suspend fun run() {
        val component = pinComponent.viewBinding.passwordManagerComponent

        // A web app that lost its session (e.g. after a restart) logs in again with the
        // credentials kept under the PIN; a live session is left as it is.
        if (!component.isLoggedIn()) {
            component.login(credentials)
        }

        pinComponent.viewBinding.pinScreen.reset()
        pinComponent.dismissProgressDialog()
        pinComponent.showScreen(2)
        // A notification URL that waited for the unlock opens now.
        OpenUrlFromNotificationFlow(pinComponent).run()
    }

}
