/*
 * Starts PIN creation: it shows a progress dialog and then runs the creation flow in the
 * component's coroutine scope.
 */
package app.pin

import app.dialogs.ProgressDialog
import app.model.LoginCredentials
import com.elrilio.android.R
import com.elrilio.android.sdk.PasswordManagerComponentWithPin
import kotlinx.coroutines.launch

class CreatePinCallback(
    private val pinComponent: PasswordManagerComponentWithPin
) : (String?, LoginCredentials) -> Unit {

    override fun invoke(pin: String?, credentialsToSave: LoginCredentials) {
        // A null PIN, or a progress dialog that is already open, makes the call do nothing, so a
        // second submit cannot start a second flow.
        if (pin != null && pinComponent.progressDialog == null) {
            val progressDialogBuilder = pinComponent.progressDialogBuilder
            progressDialogBuilder.content =
                progressDialogBuilder.context.getText(R.string.DIALOG_TITLE_CREATE_PIN)
            val progressDialog = ProgressDialog(progressDialogBuilder)
            progressDialog.show()
            pinComponent.progressDialog = progressDialog

            // The flow itself dismisses this dialog once saving has finished.
            pinComponent.coroutineScope.launch {
                CreatePinFlow(pinComponent, pin, credentialsToSave).run()
            }
        }
    }

}
