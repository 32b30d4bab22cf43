/*
 * Handles the outcome of a biometric prompt that was opened to enrol biometry. On success, the
 * unlocked cipher encrypts the given plain text, and the result is stored in encrypted
 * preferences. On error, the prompt is reported unless the user backed out. In diagnostics mode,
 * both paths clear the diagnostics flag and return to screen 2.
 */
package app.pin

import android.os.Build
import android.util.Base64
import androidx.biometric.BiometricPrompt
import app.biometry.BiometryResultCallback
import app.crypto.EncryptedPrefsFactory
import com.elrilio.android.sdk.PasswordManagerComponentWithPin
import org.json.JSONObject
import java.nio.charset.Charset

class BiometricAuthCallback(
    private val pinComponent: PasswordManagerComponentWithPin,
    private val plainText: String
) : BiometryResultCallback {

    override fun onAuthenticationError(
        errorCode: Int,
        errString: CharSequence
    ) {
        // Negative-button, user-cancel and lockout errors end here without being reported or
        // changing any screen.
        when (errorCode) {
            BiometricPrompt.ERROR_NEGATIVE_BUTTON, BiometricPrompt.ERROR_USER_CANCELED, BiometricPrompt.ERROR_LOCKOUT -> {
                return
            }
        }

        // Every other error is reported first; the screen is only reset when the diagnostics flag
        // is set.
        pinComponent.options.getCallback().captureMessage("Biometry error: $errString")
        if (pinComponent.diagnosticsFlag) {
            pinComponent.viewBinding.passwordManagerComponent.notifyResume()
            pinComponent.diagnosticsFlag = false
            pinComponent.dismissPinDialog()
            pinComponent.dismissProgressDialog()
            pinComponent.showScreen(2)
        }
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        val cipher = result.cryptoObject?.cipher

        cipher?.let {
            val context = pinComponent.context

            // On API 23 or lower nothing is encrypted or stored, and the dialogs stay as they are.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) return

            pinComponent.options.flush()

            val charset: Charset = Charset.forName("UTF-8")
            // The IV is read after doFinal, so it matches the one used for this ciphertext.
            val encryptedText: ByteArray = cipher.doFinal(plainText.toByteArray(charset))
            val iv = cipher.iv

            // NO_WRAP keeps both Base64 values on a single line inside the JSON.
            val base64Text = Base64.encodeToString(encryptedText, Base64.NO_WRAP)
            val base64Iv = Base64.encodeToString(iv, Base64.NO_WRAP)

            val jsonObject = JSONObject()
            jsonObject.putOpt("ct", base64Text)
            jsonObject.putOpt("iv", base64Iv)

            // The JSON with the ciphertext and IV is written under a fixed key in the
            // "cryptor_prefs" store.
            EncryptedPrefsFactory.writeEncryptedString(
                context,
                "60692eb6-e2ea-11eb-8d34-00155d66b226",
                jsonObject.toString(),
                "cryptor_prefs"
            )

            // Diagnostics mode resets to screen 2, while normal enrolment goes back and closes the
            // PIN dialog.
            if (pinComponent.diagnosticsFlag) {
                pinComponent.viewBinding.passwordManagerComponent.notifyResume()
                pinComponent.diagnosticsFlag = false
                pinComponent.dismissPinDialog()
                pinComponent.dismissProgressDialog()
                pinComponent.showScreen(2)
            } else {
                pinComponent.handleBack()
                pinComponent.dismissPinDialog()
            }
        }
    }
}
