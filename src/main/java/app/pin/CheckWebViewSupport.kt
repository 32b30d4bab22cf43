/*
 * Probes the component's WebView for Object.fromEntries by running a JavaScript typeof check and
 * suspending until the result arrives. When the probe fails, it reports
 * WEBVIEW_VERSION_NOT_SUPPORTED through the options callback and shows an indefinite red snackbar
 * on the component's root view.
 */
package app.pin

import android.content.res.ColorStateList
import androidx.core.content.ContextCompat
import com.elrilio.android.R
import com.google.android.material.snackbar.Snackbar
import com.elrilio.android.sdk.PasswordManagerComponentWithPin
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class CheckWebViewSupport(
    private val pinComponent: PasswordManagerComponentWithPin
) {
    suspend fun run() {
        val viewBinding = pinComponent.viewBinding
        val webView = viewBinding.passwordManagerComponent.webInterface.webView

        // The callback receives the script result as a JSON string, and only "true" maps to true,
        // so "false" or "null" count as unsupported. If the callback never runs, run() stays
        // suspended.
        val isFromSupported =
            suspendCoroutine<Boolean> { continuation ->
                webView.evaluateJavascript("typeof Object.fromEntries === \"function\"") {
                    continuation.resume(it.toBoolean())
                }
            }

        if (!isFromSupported) {
            val options = pinComponent.options
            options.getCallback().captureMessage("WEBVIEW_VERSION_NOT_SUPPORTED")
            Snackbar.make(
                pinComponent.viewBinding.root,
                pinComponent.context.getText(R.string.ERRORS_WEBVIEW_NOT_SUPPORTED),
                Snackbar.LENGTH_INDEFINITE
            )
                .apply {
                    view.backgroundTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(pinComponent.context, R.color.sp_persian_red_color)
                    )
                }
                .show()
        }
    }
}
