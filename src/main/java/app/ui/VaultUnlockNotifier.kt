/*
 * Unlocks the vault with the given password through pwmComponent and shows a long toast with
 * success or the exception message.
 */
package app.ui

import android.widget.Toast

suspend fun DebugOverlayView.vaultUnlockNotifier(pwd: String) {
    try {
        pwmComponent.unlockVault(pwd)
        Toast.makeText(context, "Vault unlocked", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
