/*
 * Reads the current screen name from the page in the web view and shows it in a short green
 * snackbar.
 */
package app.ui

import android.content.res.ColorStateList
import android.graphics.Color
import app.webbridge.StringCallback
import com.google.android.material.snackbar.Snackbar
import kotlin.coroutines.suspendCoroutine

suspend fun DebugOverlayView.currentScreenCheck() {
    // Retrieve the current screen identifier and display it using a snackbar
    val screen = suspendCoroutine<String> {
        // Suspends until StringCallback resumes the continuation with the script's result; if it
        // never resumes, no snackbar appears.
        pwmComponent.webInterface.webView.evaluateJavascript("window.getCurrentScreen()", StringCallback(it))
    }
    val message = "Current screen: $screen"
    val snackbar = Snackbar.make(viewBinding.root, message, Snackbar.LENGTH_SHORT)
    snackbar.view.backgroundTintList = ColorStateList.valueOf(Color.GREEN)
    snackbar.show()
}
