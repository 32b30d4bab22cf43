package app.pin

import app.ui.PinSettingsDialog

/**
 * The PIN settings dialog's post-setup hook: the diagnostics checkbox starts at the stored value.
 */
class ResetPinAction(
    private val dialog: PinSettingsDialog,
    private val isDiagnosticsEnabled: Boolean
) : () -> Unit {

    override fun invoke() {
        dialog.binding?.checkbox?.isChecked = isDiagnosticsEnabled
    }

}
