package callbacks

import com.elrilio.android.sdk.PasswordManagerComponentWithPin

/**
 * The PIN screen's biometry button: asks for the fingerprint instead of the PIN.
 */
class BiometryButtonListener(
    private val pinComponent: PasswordManagerComponentWithPin
) : () -> Unit {
    override fun invoke() {
        pinComponent.setupBiometry()
    }
}
