// In androidx.biometric's package to read the prompt's pending cipher (package-private there).
package androidx.biometric

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import android.hardware.biometrics.BiometricPrompt as FrameworkPrompt

/**
 * The sensor accepts the finger: the system prompt's session succeeds with the cipher the app
 * asked to unlock, as a device's does (Robolectric's own success hands back no crypto object).
 */
fun acceptFingerprint(activity: FragmentActivity) {
    val cipher = ViewModelProvider(activity)[BiometricViewModel::class.java].getCryptoObject()!!.cipher!!
    val session = ReflectionHelpers.getStaticField<Any>(ShadowBiometricPrompt::class.java, "currentAuthenticateSession")
    val callback = ReflectionHelpers.getField<FrameworkPrompt.AuthenticationCallback>(session, "callback")
    val result = ReflectionHelpers.callConstructor(
        FrameworkPrompt.AuthenticationResult::class.java,
        ClassParameter.from(FrameworkPrompt.CryptoObject::class.java, FrameworkPrompt.CryptoObject(cipher)),
        ClassParameter.from(Int::class.javaPrimitiveType, FrameworkPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
    )
    callback.onAuthenticationSucceeded(result)
}
