/*
 * Finishes PIN setup by setting diagnosticsFlag, resetting the PIN screen and showing screen 3.
 * Then, when a user name is stored, it clears keyboard input and starts PIN verification for that
 * name.
 */
package app.pin

import com.elrilio.android.sdk.PasswordManagerComponentWithPin

internal class CompletePinSetup(
    private val pinComponent: PasswordManagerComponentWithPin
) : () -> Unit {
    override fun invoke() {
        pinComponent.diagnosticsFlag = true

        val viewBinding = pinComponent.viewBinding
        viewBinding.pinScreen.reset()

        pinComponent.showScreen(3)
        // Verification starts only when storedUserName() returns non-null; otherwise screen 3 stays
        // shown.
        val localData = pinComponent.pinModule.storedUserName()
        localData?.let {
            val viewBinding = pinComponent.viewBinding
            viewBinding.pinScreen.clearKeyboardInput()
            pinComponent.showPinVerification(it)
        }
    }
}
