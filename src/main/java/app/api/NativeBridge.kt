package app.api

import app.model.LoginCredentials
import app.model.BiometryState
import app.model.ScreenshotState
import app.model.SessionToken

/**
 * The suspend members can only be called from a coroutine. getLocale, getStatus and scanQrCode
 * may return null, and storeCredential accepts a null value.
 */
interface NativeBridge {
    fun isRooted(): Boolean
    fun isDeviceSecure2(): Boolean
    fun getInstallId(): String
    fun getLocale(): String?
    fun setEnvironment(environment: String)
    fun openUrl(url: String?)
    fun setDiagnostics(enabled: Boolean)
    fun getStatus(): SessionToken?
    fun setSessionToken(token: String)
    fun openSecuritySettings(screenName: String)
    fun onPinSkipped()
    fun setScreenshotState(state: ScreenshotState)
    fun startSync()
    fun stopSync()
    fun clearSession()
    fun reset()
    fun onResume()
    fun onCredentialsReceived(credentials: LoginCredentials?)
    suspend fun scanQrCode(): String?
    suspend fun authenticateWithSSOWindow(secretUrl: String, redirectUrl: String): String
    suspend fun getMobileSettings(): BiometryState
    fun clearCredentials()
    fun storeCredential(key: String, value: Long?)
    fun unlock()
    fun lock()
    fun clearAll()
    fun getStateFlow()
}
