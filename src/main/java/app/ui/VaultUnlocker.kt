/*
 * Logs in through pwmComponent using the given string as pairing id; only failures show a toast.
 */
package app.ui

import android.widget.Toast

suspend fun DebugOverlayView.vaultUnlocker(pwd: String) {
    try {
        pwmComponent.loginWithPairingId(pwd)
    } catch (e: Exception) {
        Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
