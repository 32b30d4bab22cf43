/*
 * Gathers the host-side operations behind device checks, locale, links, session and autofill
 * control, downloads, clipboard, QR scanning and SSO sign-in. The webbridge jobs reach it through
 * WebViewInterface.listener and turn each outcome into a promise resolution or rejection.
 */
package app.api

import app.model.LoginCredentials
import app.model.MobileSettings
import app.model.FileDownload
import app.model.SessionToken

/**
 * The suspend members can only be called from a coroutine. getLocale, takeCapturedAccount and
 * scanQrCode may return null, and copyToClipboard accepts a null value.
 */
interface NativeBridge {
    fun isRooted(): Boolean
    fun isDeviceSecure(): Boolean
    fun getInstallId(): String
    fun getLocale(): String?
    fun changeLocale(locale: String)
    fun openUrl(url: String?)
    fun setDiagnostics(enabled: Boolean)
    fun takeCapturedAccount(): SessionToken?
    fun onWebAppLoaded(url: String)
    fun openSecuritySettings(screenName: String)
    fun onPinSkipped()
    fun downloadFile(file: FileDownload)
    fun enableAutofill()
    fun disableAutofill()
    fun clearSession()
    fun onLoginFailed()
    fun onResume()
    fun onCredentialsReceived(credentials: LoginCredentials?)
    /**
     * PromiseScanQrCodeJob passes a null result to the page as the text "null".
     */
    suspend fun scanQrCode(): String?
    suspend fun authenticateWithSSOWindow(secretUrl: String, redirectUrl: String): String
    suspend fun getMobileSettings(): MobileSettings
    fun enableAutoCapturing()
    fun copyToClipboard(text: String, timer: Long?)
    fun tryToCloseApp()
    fun disableBiometry()
    fun disableAutoCapturing()
    fun finishCaptureFlow()
}
