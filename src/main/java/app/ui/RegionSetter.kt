/*
 * Asks pwmComponent to set the region and reports success or the exception message in a long
 * toast.
 */
package app.ui

import android.widget.Toast

suspend fun DebugOverlayView.regionSetter() {
    try {
        pwmComponent.setRegion()
        Toast.makeText(context, "Region set!", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
