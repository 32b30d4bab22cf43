/*
 * Saves the new PIN and credentials through the keystore cipher off the main thread, then updates
 * the PIN screen. A failed save logs the user out. After a successful save, the user is offered
 * biometry enrolment if strong biometrics are available; otherwise any pending screen return is
 * completed and the keyguard state is checked.
 */
package app.pin

import android.content.Context
import androidx.biometric.BiometricManager
import app.model.LoginCredentials
import app.ui.BiometryPromptDialog
import com.elrilio.android.R
import com.elrilio.android.sdk.PasswordManagerComponentWithPin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CreatePinFlow(
    private val pinComponent: PasswordManagerComponentWithPin,
    private val pinCode: String,
    private val credentials: LoginCredentials
) {

    suspend fun run() {
        // The save runs on the IO dispatcher and reports success as a Boolean.
        val pinCreatedSuccessfully = withContext(Dispatchers.IO) {
            pinComponent.pinModule.keystoreCipher.saveCredentials(pinCode, credentials)
        }

        // The progress dialog is dismissed before either branch, so neither path leaves it open.
        pinComponent.dismissProgressDialog()

        if (!pinCreatedSuccessfully) {
            pinComponent.showSnackbar(R.string.PROBLEM_CREATE_PIN_ERROR)
            pinComponent.viewBinding.pinScreen.reset()
            pinComponent.showScreen(2)
            pinComponent.viewBinding.passwordManagerComponent.logout()
            return
        }

        pinComponent.viewBinding.pinScreen.reset()
        pinComponent.showScreen(2)
        pinComponent.viewBinding.pinScreen.resetAttemptCount()
        pinComponent.viewBinding.pinScreen.clearKeyboardInput()

        val context: Context = pinComponent.context
        // Check if strong biometric authentication is available
        if (BiometricManager.from(context)
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
        ) {
            // When a screen return is pending, the existing biometry key is deleted before a new
            // enrolment is offered.
            if (pinComponent.pendingScreenReturn) {
                pinComponent.deleteBiometryKey()
            }
            pinComponent.pinDialog = BiometryPromptDialog()
            pinComponent.pinDialog?.show(
                pinComponent.mainActivity.supportFragmentManager,
                "FingerprintAuthentication"
            )
            pinComponent.pinDialog?.onCancelCallback = {
                pinComponent.handleBack()
            }
            // Enabling biometry passes along the PIN that was just saved.
            pinComponent.pinDialog?.onEnableCallback = {
                pinComponent.enableBiometry(
                    pinCode
                )
            }
        } else {
            // Without strong biometrics, a pending return is cleared and the component resumes on
            // screen 2.
            if (pinComponent.pendingScreenReturn) {
                pinComponent.pendingScreenReturn = false
                pinComponent.showScreen(2)
                pinComponent.viewBinding.passwordManagerComponent.notifyResume()
            }
            pinComponent.checkKeyguardState()
        }
    }

}
