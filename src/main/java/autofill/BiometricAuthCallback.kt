package autofill

import androidx.biometric.BiometricPrompt
import java.nio.charset.Charset
import app.crypto.BiometricCallback
import app.crypto.EncryptedData
import app.util.ActivityHelper
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal class BiometricAuthCallback(
    private val activity: AutofillActivity,
    private val cryptoData: EncryptedData
) : BiometricCallback {
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        when (errorCode) {
            // User dismissals are deliberately ignored.
            BiometricPrompt.ERROR_USER_CANCELED, BiometricPrompt.ERROR_NEGATIVE_BUTTON -> {
                // dismissed by the user, nothing to report
            }
            // With no enrolled biometrics, the stored key is cleared, biometry is switched off on
            // the pin screen, and ActivityHelper state is cleared.
            BiometricPrompt.ERROR_NO_BIOMETRICS -> {
                activity.clearBiometryKey()
                activity.viewBinding.pinScreen.setBiometryEnabled(false)

                ActivityHelper.clear(activity.applicationContext)
            }
            else -> activity.pinModule.errorReporter()
                .captureMessage("Biometry exception code: $errorCode - $errString")
        }
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        // If the result carries no cipher, a successful authentication does nothing.
        result.cryptoObject?.cipher?.let {
            val encrypted = cryptoData.ciphertext
            val decryptedPassword = String(
                it.doFinal(encrypted),
                Charset.forName("UTF-8")
            )
            // verifyPassword runs in a new main-thread coroutine.
            MainScope().launch {
                activity.verifyPassword(decryptedPassword)
            }
        }
    }
}
