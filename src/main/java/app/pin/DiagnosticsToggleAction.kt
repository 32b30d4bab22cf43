package app.pin

import com.elrilio.android.sdk.PasswordManagerComponentWithPin

/**
 * The diagnostics checkbox of the PIN settings dialog: the choice is saved the way the web app's
 * setDiagnostics saves it, so error reports follow it.
 */
class DiagnosticsToggleAction(
    private val pinComponent: PasswordManagerComponentWithPin
) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        pinComponent.setDiagnostics(enabled)
    }

}
