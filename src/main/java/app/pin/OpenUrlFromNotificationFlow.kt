/*
 * Opens a URL that arrived with an intent, but only when the user is logged in. Until then the URL
 * stays stored for a later run.
 */
package app.pin

import com.elrilio.android.sdk.PasswordManagerComponentWithPin

class OpenUrlFromNotificationFlow(
    private val pinComponent: PasswordManagerComponentWithPin
) {

    suspend fun run() {
        val url = pinComponent.urlFromIntent ?: return
        val isLoggedIn = pinComponent.viewBinding.passwordManagerComponent.isLoggedIn()

        // When the user is logged out, urlFromIntent is kept, so a later run can still redirect.
        if (isLoggedIn) {
            // The style element is removed before it is added again, so repeated runs leave only
            // one copy in the page.
            if (pinComponent.capturedAccount != null) {
                val webView = pinComponent.viewBinding.passwordManagerComponent.webView
                // Hide the web app's top navigation bar
                webView.evaluateJavascript(
                    "var style = document.createElement('style'); style.innerHTML = '.navigation-top-navbar-wrapper{ display: none; } .navigation-content{ height: 100% !important; }'; style.id = 'android-navigation-disabler';if(!document.getElementById('android-navigation-disabler')){document.head.appendChild(style);}else{document.head.removeChild(document.getElementById(\"android-navigation-disabler\"));document.head.appendChild(style);}",
                    null
                )
            }

            // The URL is cleared before the redirect, so it is handled only once.
            pinComponent.urlFromIntent = null
            pinComponent.viewBinding.passwordManagerComponent.webInterface.redirectToRoute(url)
        }
    }

}
