/*
 * Reacts to the outcome of a biometric prompt for the autofill activity. On success, the prompt's
 * cipher decrypts the stored ciphertext, and the plain password is verified in a main-scope
 * coroutine. On error, the code ignores user cancellation, clears biometry state when none is
 * enrolled, and reports every other code through the options callback.
 */
package autofill

import androidx.biometric.BiometricPrompt
import java.nio.charset.Charset
import app.biometry.BiometryResultCallback
import app.crypto.EncryptedData
import app.util.AppModule
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal class BiometricAuthCallback(
    private val activity: AutofillActivity,
    private val cryptoData: EncryptedData
) : BiometryResultCallback {
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        when (errorCode) {
            BiometricPrompt.ERROR_USER_CANCELED, BiometricPrompt.ERROR_NEGATIVE_BUTTON -> {
                // dismissed by the user, nothing to report
            }
            // With no enrolled biometrics, the stored key is cleared, biometry is switched off on
            // the pin screen, and the biometry settings are reset.
            BiometricPrompt.ERROR_NO_BIOMETRICS -> {
                activity.clearBiometryKey()
                activity.viewBinding.pinScreen.biometryEnabled = false

                AppModule.resetBiometry(activity.applicationContext)
            }
            else -> activity.createOptions().getCallback()
                .captureMessage("Biometry exception code: $errorCode - $errString")
        }
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        // If the result carries no CryptoObject or no cipher, nothing happens and no verification
        // starts.
        result.cryptoObject?.cipher?.let {
            val encrypted = cryptoData.ciphertext
            // doFinal decrypts the whole ciphertext in one call, and the resulting bytes are read
            // as UTF-8.
            val decryptedPassword = String(
                it.doFinal(encrypted),
                Charset.forName("UTF-8")
            )
            MainScope().launch {
                activity.verifyPassword(decryptedPassword)
            }
        }
    }
}
