/*
 * Hosts a web-based password manager app inside an Android view and drives it from native code.
 * Most methods either evaluate a JavaScript snippet on webInterface.webView or call
 * webInterface.promiseResolver, and the suspend functions turn the promise callback into a
 * coroutine resume. Accounts are cached in a database reached through databaseManager, and the
 * signed-in user is read from encrypted shared preferences. options, webInterface and
 * databaseManager are lateinit and must be assigned before any method that uses them runs.
 */
package com.elrilio.android.sdk

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.webkit.WebView
import android.widget.FrameLayout
import com.elrilio.android.sdk.database.AppDatabase
import app.api.ClientOptions
import app.crypto.EncryptedPrefsFactory
import app.model.Account
import app.model.LoginCredentials
import org.json.JSONObject
import storage.DatabaseHolder
import util.escapeJs
import app.webbridge.BooleanValueCallback
import app.webbridge.NoOpJsCallback
import webbridge.SsoLoginCallback
import app.webbridge.WebViewInterface
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class PasswordManagerComponent : FrameLayout {
    companion object {
        /**
         * Passed as the third super-constructor argument, the default style attribute, so 0 means
         * no default style.
         */
        const val DEFAULT_FLAGS = 0
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, DEFAULT_FLAGS)

    lateinit var options: ClientOptions

    lateinit var webView: WebView

    lateinit var webInterface: WebViewInterface
    lateinit var databaseManager: DatabaseHolder

    var changePinListener: ((String) -> Unit)? = null
    var updateAccountsListener: ((Array<Account>) -> Unit)? = null
    @JvmField
    var logoutListener: (() -> Unit)? = null
    @JvmField
    var enableBiometryListener: (() -> Unit)? = null
    @JvmField
    var enableScreenshotListener: ((Boolean) -> Unit)? = null

    fun setLogoutListener(listener: (() -> Unit)?) {
        logoutListener = listener
    }

    fun setEnableBiometryListener(listener: (() -> Unit)?) {
        enableBiometryListener = listener
    }

    fun setEnableScreenshotListener(listener: ((Boolean) -> Unit)?) {
        enableScreenshotListener = listener
    }

    fun startSsoLogin(emailCallback: ((String) -> Unit)?) {
        // The script asks the web app's MobileService for the native handleSSOWindow call and
        // reports the resolved value as JSON, or the text Rejected, through alert; the evaluation
        // result itself goes to SsoLoginCallback, which wraps emailCallback.
        webInterface.webView.evaluateJavascript(
            "window.Services[\"default\"].MobileService.executeNativeCall('handleSSOWindow', {\n  url: 'https://sso.example',\n  redirectUrlPrefix: 'https://portal.example/personal'\n}).then((v) => {\n  alert(JSON.stringify(v))\n}).catch(() => {\n  alert(\"Rejected\")\n})",
            SsoLoginCallback(emailCallback)
        )
    }

    /**
     * Resolves to false at once while pageLoaded is unset, so no script is evaluated before the
     * page is ready; otherwise BooleanValueCallback receives the continuation and the result of
     * window.isLoggedIn(false).
     */
    suspend fun isLoggedIn() =
        suspendCoroutine<Boolean> { cont ->
            if (!webInterface.pageLoaded) {
                cont.resume(false)
            } else {
                webInterface.webView.evaluateJavascript(
                    "window.isLoggedIn(false)",
                    BooleanValueCallback(cont)
                )
            }
        }

    fun login(credentials: LoginCredentials) {
        // Both values go through escapeJs because they sit inside double-quoted JavaScript string
        // literals; NoOpJsCallback drops the returned value, so this does not report whether the
        // login worked.
        webInterface.webView.evaluateJavascript(
            """window.login("${credentials.username.escapeJs()}","${credentials.password.escapeJs()}")""",
            NoOpJsCallback()
        )
    }

    /**
     * JSONObject.quote wraps and escapes the id so it forms a valid JavaScript string literal; a
     * rejected promise resumes with an Exception carrying the result text, otherwise the call
     * returns normally.
     */
    suspend fun loginWithPairingId(pairingId: String?) {
        suspendCoroutine<Unit> { cont ->
            webInterface.promiseResolver.callJsPromise(
                "window.loginWithPairingId(${JSONObject.quote(pairingId.toString())})"
            ) { isError, result ->
                if (isError) cont.resumeWithException(Exception(result)) else cont.resume(Unit)
            }
        }
    }

    fun logout() {
        val context = this.context
        // options is flushed before the encrypted preference file is cleared; commit writes
        // synchronously, so the file is empty before the route change below.
        options.flush()
        context.getSharedPreferences("cryptor_prefs", Context.MODE_PRIVATE).edit()
            .clear()
            .commit()

        val manager = databaseManager
        // The database is cleaned on a new thread so the caller is not blocked; the local copy
        // keeps the holder read at call time, and the redirect does not wait for the cleaning.
        Thread {
            manager.clean()
        }.start()

        webInterface.redirectToRoute("/logout")
    }

    /**
     * Tells the web app that a native setting changed, so it reads getMobileSettings again.
     */
    fun refresh() = notifyResume()

    /**
     * Forgets the signed-in user (the HANDLE_LOGOUT path through resetScreen).
     */
    fun clearAll() = logout()

    /**
     * Emits onResume to the web app and asks for no result.
     */
    fun notifyResume() {
        webInterface.webView.evaluateJavascript(
            "window.mobileEmit('onResume')",
            null
        )
    }

    /**
     * Both callback arguments are ignored, so an error from window.setRegion still resumes
     * normally.
     */
    suspend fun setRegion() =
        suspendCoroutine<Unit> { cont ->
            webInterface.promiseResolver.callJsPromise("window.setRegion('deu')") { _, _ ->
                cont.resume(Unit)
            }
        }

    /**
     * Reads every cached account from the account DAO, or an empty array if getAll gives null; the
     * !! throws if the DAO is null. Setting replaces the whole table: deleteAll, then insertAll
     * with the new array.
     */
    var cachedAccounts: Array<Account>
        get() = (databaseManager.database as AppDatabase).accountDao()!!.getAll() ?: emptyArray()
        set(value) {
            val manager = databaseManager
            try {
                (manager.database as AppDatabase).accountDao()!!.deleteAll()
                (manager.database as AppDatabase).accountDao()!!.insertAll(*value)
            } catch (ignored: Exception) {
                // Any exception during the replacement is logged at debug level and swallowed, so
                // the setter never throws to its caller.
                Log.d("ROOM", ignored.message.toString())
            }
        }

    val cachedUser: String?
        get() {
            val context = this.context
            // options is flushed before the read, as in logout, and the string comes from the same
            // cryptor_prefs file that logout clears.
            options.flush()
            return EncryptedPrefsFactory.readEncryptedString(
                context,
                "fb2ef3e0-8f15-11ec-9e4f-00155d7fefa2",
                "cryptor_prefs"
            )
        }

    /**
     * Same promise pattern as loginWithPairingId: the quoted pin goes to window.unlockVault, and a
     * rejection becomes an Exception with the result text.
     */
    suspend fun unlockVault(pin: String?) {
        suspendCoroutine<Unit> { cont ->
            webInterface.promiseResolver.callJsPromise(
                "window.unlockVault(${JSONObject.quote(pin.toString())})"
            ) { isError, result ->
                if (isError) cont.resumeWithException(Exception(result)) else cont.resume(Unit)
            }
        }
    }
}
