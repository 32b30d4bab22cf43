package app.ui

import android.content.res.ColorStateList
import android.graphics.Color
import com.google.android.material.snackbar.Snackbar

/**
 * Suspends until isLoggedIn returns, then shows the result in a short green snackbar.
 */
suspend fun DebugOverlayView.isLoggedInCheck() {
    // Retrieve the login state and display it using a snackbar
    val isLoggedIn = pwmComponent.isLoggedIn()
    val message = "IsLoggedIn: ${isLoggedIn}"
    val snackbar = Snackbar.make(viewBinding.root, message, Snackbar.LENGTH_SHORT)
    snackbar.view.backgroundTintList = ColorStateList.valueOf(Color.GREEN)
    snackbar.show()
}
