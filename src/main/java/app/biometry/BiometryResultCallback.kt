package app.biometry

import androidx.biometric.BiometricPrompt

/**
 * The answer of a biometric prompt: an error code with its message, or a success whose crypto
 * object holds the cipher the prompt unlocked.
 */
interface BiometryResultCallback {
    fun onAuthenticationError(errCode: Int, errString: CharSequence)
    fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult)
}
