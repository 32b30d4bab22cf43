package app.api

import app.model.LoginCredentials
import app.model.ScreenshotState
import app.model.SessionToken

/**
 * The suspend members can only be called from a coroutine. getLocale and fetchEnvironment may
 * return null, and storeCredential accepts a null value.
 */
interface NativeBridge {
    fun isRooted(): Boolean
    fun isDeviceSecure2(): Boolean
    fun getDeviceName(): String
    fun getLocale(): String?
    fun setEnvironment(environment: String)
    fun setLocale(locale: String)
    fun setDiagnostics(enabled: Boolean)
    fun getStatus(): SessionToken
    fun setSessionToken(token: String)
    fun setClipboard(value: String)
    fun refresh()
    fun setScreenshotState(state: ScreenshotState)
    fun startSync()
    fun stopSync()
    fun clearSession()
    fun reset()
    fun logout()
    fun setConfig(config: LoginCredentials)
    suspend fun fetchToken(): String
    suspend fun fetchSecret(key: String, value: String): String
    suspend fun fetchEnvironment(): AppInfo?
    fun clearCredentials()
    fun storeCredential(key: String, value: Long?)
    fun unlock()
    fun lock()
    fun clearAll()
    fun getStateFlow()
}
