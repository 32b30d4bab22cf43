package app.pin

import app.ui.PinSettingsDialog

/**
 * A cancelled PIN settings dialog (back key) closes its fragment; the settings stay as they are.
 */
class CancelPinSettingsAction(
    private val dialog: PinSettingsDialog
) : () -> Unit {

    override fun invoke() {
        dialog.dismissAllowingStateLoss()
    }

}
