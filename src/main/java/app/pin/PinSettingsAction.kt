/*
 * Opens the PIN settings dialog and connects its reset, cancel and diagnostics-toggle actions.
 */
package app.pin

import app.prefs.Preferences
import com.elrilio.android.sdk.PasswordManagerComponentWithPin
import app.ui.PinSettingsDialog

class PinSettingsAction(
    private val pinComponent: PasswordManagerComponentWithPin
) : () -> Unit {

    override fun invoke() {
        val pinScreenSettings = PinSettingsDialog()
        // The diagnostics preference defaults to false and is read once, when the dialog opens;
        // the reset action gets that value.
        val isDiagnosticsEnabled = Preferences.get(pinComponent.context).getBoolean(
            "isDiagnosticsEnabled", false
        )
        pinScreenSettings.show(
            pinComponent.mainActivity.supportFragmentManager, "PinScreenSettings"
        )
        // The callbacks are assigned after show, on the same dialog instance.
        pinScreenSettings.onResetCallback = ResetPinAction(pinScreenSettings, isDiagnosticsEnabled)
        pinScreenSettings.onCancelCallback = CancelPinSettingsAction(pinScreenSettings)

        pinScreenSettings.onCheckedChanged = DiagnosticsToggleAction(pinComponent)
    }

}
