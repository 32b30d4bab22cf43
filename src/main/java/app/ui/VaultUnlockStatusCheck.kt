/*
 * Calls a page promise through the web interface's promise resolver and suspends until
 * BooleanResultCallback resumes with its result. That boolean is appended directly to the toast
 * text, and any exception becomes an error toast.
 */
package app.ui

import android.widget.Toast
import app.pin.BooleanResultCallback
import kotlin.coroutines.suspendCoroutine

suspend fun DebugOverlayView.vaultUnlockStatusCheck() {
    try {
        val status = suspendCoroutine<Boolean> {
            pwmComponent.webInterface.promiseResolver.callJsPromise("window.isLoginTokenAvailable()", BooleanResultCallback(it))
        }
        Toast.makeText(context, "Vault unlocked${status}", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
