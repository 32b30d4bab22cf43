/*
 * Checks an entered PIN off the main thread and, if it is valid, loads the stored credentials.
 * Missing credentials reset the screen, diagnostics mode enables biometry, and otherwise the
 * post-verify flow continues. A wrong PIN is passed to the PIN screen.
 */
package app.pin

import com.elrilio.android.R
import com.elrilio.android.sdk.PasswordManagerComponentWithPin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VerifyPinFlow(
    private val pinComponent: PasswordManagerComponentWithPin,
    private val pinCode: String
) {

    suspend fun run() {
        val isPinValid = withContext(Dispatchers.IO) {
            pinComponent.pinModule.verifyPin(pinCode)
        }

        // The dialog is closed after verification and shown again after the credentials load on a
        // valid PIN.
        pinComponent.dismissProgressDialog()

        if (isPinValid) {
            // Credentials are loaded only after the PIN has been accepted.
            val credentials = withContext(Dispatchers.IO) {
                pinComponent.pinModule.keystoreCipher.loadCredentials()
            }

            pinComponent.showProgressDialog()
            pinComponent.viewBinding.pinScreen.resetAttemptCount()

            if (credentials == null) {
                pinComponent.viewBinding.pinScreen.reset()
                pinComponent.showScreen(2)
                pinComponent.showSnackbar(R.string.PROBLEM_CHECK_PIN_CREDENTIALS)
                pinComponent.resetScreen()
            } else {
                // In diagnostics mode the verified PIN is used to enable biometry instead of
                // continuing the login.
                if (pinComponent.diagnosticsFlag) {
                    pinComponent.enableBiometry(pinCode)
                } else {
                    // The post-verify flow runs in its own coroutine, so this run returns without
                    // waiting for it.
                    pinComponent.coroutineScope.launch {
                        PostVerifyFlow(pinComponent, credentials).run()
                    }
                }
            }
        } else {
            // A rejected PIN is counted and the input cleared.
            pinComponent.viewBinding.pinScreen.onWrongPin()
        }
    }

}
