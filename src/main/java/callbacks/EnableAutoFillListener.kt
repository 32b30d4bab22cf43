package callbacks

import com.elrilio.android.sdk.PasswordManagerComponentWithPin

/**
 * The enable-autofill screen's enable button: opens the system autofill picker.
 */
class EnableAutoFillListener(
    private val pinComponent: PasswordManagerComponentWithPin
) : () -> Unit {
    override fun invoke() {
        pinComponent.enableAutofill()
    }
}
