package app.pin

import android.view.View
import com.elrilio.android.sdk.PasswordManagerComponentWithPin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs after the web app shared the login credentials (onCredentialsReceived).
 */
class PinSetupFlow(
    private val pinComponent: PasswordManagerComponentWithPin
) {

    suspend fun run() {
        // The stored user is read off the main thread; it is null while no PIN is set up.
        val hasPin = withContext(Dispatchers.IO) {
            pinComponent.pinModule.storedUserName() != null
        }
        val pinScreen = pinComponent.viewBinding.pinScreen

        if (!hasPin) {
            // onCredentialsReceived configured (and so showed) the CREATE screen; it is brought
            // to the front. Without credentials it stays hidden and the web screen keeps the error.
            if (pinScreen.visibility == View.VISIBLE) {
                pinComponent.showScreen(3)
            }
        } else {
            // A PIN already protects the stored credentials: the login ends as a finished PIN
            // setup does (autofill overlay check, return to autofill).
            pinComponent.handleBack()
        }
    }

}
