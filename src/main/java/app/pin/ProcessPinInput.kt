package app.pin

import com.elrilio.android.sdk.PasswordManagerComponentWithPin

internal class ProcessPinInput(
    private val pinComponent: PasswordManagerComponentWithPin
) : (String) -> Unit {
    override fun invoke(pinCode: String) {
        // Forwards the received string unchanged to openUrl; nothing is validated here.
        pinComponent.openUrl(pinCode)
    }
}
