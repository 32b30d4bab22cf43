/*
 * Connects a web app running in a WebView to native Android code: it serves the bundled web app
 * from APK assets and routes the messages the page sends back. The page calls the JavaScript
 * interface methods, which post each message to the main thread. Fire-and-forget commands go
 * through handleNativeCommand. Promise commands go through handlePromiseCommand, which hands work
 * to job classes or adapters that answer via resolvePromise or rejectPromise. Results reach the
 * host either through the lateinit listener, which must be assigned before commands or page loads
 * arrive, or through optional callback properties that are skipped when null.
 */
package app.webbridge

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.util.Pair
import androidx.webkit.WebViewAssetLoader
import app.model.Account
import app.api.Lifecycle
import app.api.NativeBridge
import app.api.ClientOptions
import app.model.LoginCredentials
import app.model.FileDownload
import app.model.StringValue
import app.crypto.adapter.CryptoAdapter
import app.crypto.adapter.HandleCryptoCommandBlock
import app.crypto.adapter.StorageAdapter
import app.crypto.adapter.handleStorageCommands
import startup.Startup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WebViewInterface(val webView: WebView, appBridge: ClientOptions) : WebViewClient() {

    companion object {
        const val UNSET = 0
    }

    /**
     * The constructor argument is kept under the Lifecycle type, and every error report in this
     * class goes through its getCallback().
     */
    val appBridge: Lifecycle = appBridge
    var promiseResolver: PromiseWebViewClient
    var cryptoAdapter: CryptoAdapter
    val storageAdapter: StorageAdapter
    val assetLoader: WebViewAssetLoader
    /**
     * Must be assigned before the first page finishes loading and before any command that uses it
     * arrives; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var listener: NativeBridge
    /**
     * Becomes true on the first load of the bundled index page and never resets, so onWebAppLoaded
     * fires at most once per instance.
     */
    var pageLoaded = false

    /**
     * These host hooks are called with ?.invoke, so leaving one null turns the matching command
     * into a silent no-op.
     */
    var onAccountsUpdated: ((Array<Account>) -> Unit)? = null
    var onClientLogout: (() -> Unit)? = null
    var onNotificationScheduled: ((String, String, Long, String) -> Unit)? = null
    var onNotificationRemoved: ((Int) -> Unit)? = null
    var onAllNotificationsRemoved: (() -> Unit)? = null
    var onBiometryEnabled: (() -> Unit)? = null
    var onScreenshotEnabledChanged: ((Boolean) -> Unit)? = null
    var onPinChanged: ((String) -> Unit)? = null
    var onSaltStored: ((StringValue) -> Unit)? = null
    var onCredentialsShared: ((LoginCredentials) -> Unit)? = null

    init {
        promiseResolver = PromiseWebViewClient()
        Startup()
        cryptoAdapter = CryptoAdapter()
        storageAdapter = StorageAdapter(webView.context)
        // Registers a single handler so that URLs under /assets/ on the loader's default domain
        // resolve to files in the APK assets; shouldInterceptRequest depends on this loader.
        val assetPaths = ArrayList<Pair<String, WebViewAssetLoader.PathHandler>>()
        assetPaths.add(Pair("/assets/", WebViewAssetLoader.AssetsPathHandler(webView.context)))
        val builder = WebViewAssetLoader.Builder()
        for (pair in assetPaths) {
            builder.addPathHandler(pair.first, pair.second)
        }
        assetLoader = builder.build()
    }

    /**
     * JSONObject.quote turns the route into an escaped JavaScript string literal, so the route
     * settings produces window.location.hash = '/redirect-mobile?redirectTo=' + "settings".
     */
    fun redirectToRoute(route: String) {
        webView.evaluateJavascript(String.format("window.location.hash = '/redirect-mobile?redirectTo=' + %s", JSONObject.quote(route)), null)
    }

    /**
     * Dispatches one fire-and-forget command and returns nothing to JavaScript. Parse failures are
     * reported through appBridge's callback instead of being thrown, and commands that need a
     * payload mostly return quietly when data is null.
     */
    fun handleNativeCommand(command: String?, data: String?) {
        if (command == null) {
            appBridge.getCallback().captureMessage("Android Bridge: No command was defined.")
            return
        }

        // uiReady is accepted but has no effect; it is listed so it doesn't fall into the
        // unknown-command branch.
        when (command) {
            "uiReady"-> return
            "updateAccounts" -> {
                if (data == null) return
                try {
                    // optJSONArray gives null when accounts is missing, so !! throws and the
                    // generic catch reports it. An entry that is not an object also throws, so the
                    // callback receives either the full array or nothing.
                    val parsedAccounts: JSONArray = JSONObject(data).optJSONArray("accounts")!!

                    val accountArray : Array<Account> = Array<Account>(parsedAccounts.length(), {i -> Account(parsedAccounts.getJSONObject(i))})

                    onAccountsUpdated?.invoke(accountArray)
                }
                catch (e :Exception) { appBridge.getCallback().captureException(e) }
            }
            "storeCryptoKeys" -> {
                if (data == null) return
                try {
                    val obj = JSONObject(data)
                    val salt = obj.optString("salt")
                    // optString yields an empty string for a missing key, so a payload without
                    // salt invokes no callback.
                    if (salt.length > 0) {
                        val saltValue = StringValue(salt)
                        onSaltStored?.invoke(saltValue)
                    }

                } catch (e: JSONException) {
                    appBridge.getCallback().captureException(e)
                }
            }
            "invitationSynced" -> {
                try {
                    // Input that doesn't parse as a JSON array throws and is reported, and
                    // listener.onResume is skipped in that case.
                    val accounts = JSONArray(data)
                    accounts.length()
                    listener.onResume()
                } catch (e: Exception) { appBridge.getCallback().captureException(e) }
            }
            "tryToCloseApp" -> {
                listener.tryToCloseApp()
            }
            "enableAutoCapturing" -> {
                listener.enableAutoCapturing()
            }
            "disableAutoCapturing" -> {
                listener.disableAutoCapturing()
            }
            "enableAutoFill" -> {
                listener.enableAutofill()
            }
            "disableAutoFill" -> {
                listener.disableAutofill()
            }
            "tfaIsRequired" -> {
                listener.onPinSkipped()
            }
            "clipboardCopy" -> {
                if (data == null) return
                try {
                    val obj = JSONObject(data)
                    val revealText = obj.optString("text")
                    // optLong gives 0 when clear is absent, and the listener receives that value
                    // as it is.
                    val clearIn = obj.optLong("clear")
                    listener.copyToClipboard(revealText, clearIn)
                } catch (exception: JSONException) {
                    appBridge.getCallback().captureException(exception)
                }
            }
            "shareLoginCredentials" -> {
                // Null data or malformed JSON reports null to the listener, so the listener is
                // told on each of these paths. On success the listener hears first and
                // onCredentialsShared second.
                if (data != null) {
                    try {
                        val obj = JSONObject(data)
                        val username = obj.optString("username")
                        val password = obj.optString("password")
                        val creds = LoginCredentials(username, password)
                        val salt = obj.optString("salt")
                        // The salt is handled exactly as in storeCryptoKeys, before the
                        // credentials are delivered.
                        if (salt.length > 0) {
                            val saltValue = StringValue(salt)
                            onSaltStored?.invoke(saltValue)
                        }

                        listener.onCredentialsReceived(creds)

                        onCredentialsShared?.invoke(creds)
                    } catch (exception: JSONException) {
                        appBridge.getCallback().captureException(exception)
                        listener.onCredentialsReceived(null)
                    }
                } else {
                    listener.onCredentialsReceived(null)
                }
            }
            "removeAllNotifications" -> {
                onAllNotificationsRemoved?.invoke()
            }
            "scheduleNotification" -> {
                if (data == null) return
                try {
                    val obj = JSONObject(data)
                    val titleString = obj.optString("title")
                    val bodyString = obj.optString("content")
                    // A missing at, title or content falls back to 0 or an empty string, and a
                    // payload without userInfo passes an empty redirect path.
                    val timestamp : Long = obj.optLong("at")
                    val metaObject = obj.optJSONObject("userInfo")
                    val path = if (metaObject != null) metaObject.optString("redirectUrl") else ""

                    onNotificationScheduled?.invoke(titleString, bodyString, timestamp, path)

                } catch (e: JSONException) {
                    appBridge.getCallback().captureException(e)
                }
            }
            "removeNotification" -> {
                if (data == null) return
                try {
                    // optInt returns 0 when id is missing or not numeric, so such a payload calls
                    // the callback with 0.
                    val id = JSONObject(data).optInt("id")

                    onNotificationRemoved?.invoke(id)
                } catch (e: JSONException) { appBridge.getCallback().captureException(e) }

            }
            "enableBiometry" -> {
               onBiometryEnabled?.invoke()
            }
            "disableBiometry" -> {
                listener.disableBiometry()
            }
            "openNativeScreen" -> {
                // The raw data string, not a parsed field, is passed on; null data ends the
                // command.
                listener.openSecuritySettings(data ?: return)
            }
            "changeLocale" -> {
                if (data == null) return
                try {
                    val locale = JSONObject(data).optString("locale")
                    listener.changeLocale(locale)
                } catch (e: JSONException) {
                    appBridge.getCallback().captureException(e)
                }
            }
            "changePin" -> {
                if (data == null) {
                    appBridge.getCallback().captureMessage("null passed to changePin method")
                    return
                }
                try {
                    // getString throws when masterPassword is absent, so such a payload never
                    // reaches onPinChanged.
                    val newPin = JSONObject(data).getString("masterPassword")

                    onPinChanged?.invoke(newPin)
                } catch (e: JSONException) {
                    appBridge.getCallback().captureException(e)
                }
            }
            "clientLogout" -> {
                // The listener clears its session before the host logout hook runs.
                listener.clearSession()
                onClientLogout?.invoke()
            }
            "loginFailed" -> {
                listener.onLoginFailed()
            }
            "openNativeBrowserWithURL" -> {
                if (data == null) {
                    return
                }
                try {
                    val obj = JSONObject(data)
                    // url takes precedence. A payload with only id is just logged at verbose
                    // level, and one with neither key does nothing.
                    if (obj.has("url")) {
                        val fullURL = obj.optString("url")

                        listener.openUrl(fullURL)
                    } else if (obj.has("id")) {
                        Log.v("NEVER_CALLED?", obj.toString())
                    }
                } catch (exception: JSONException) {
                    appBridge.getCallback().captureException(exception)
                }
            }
            "downloadFile" -> {
                if (data == null) {
                    appBridge.getCallback().captureMessage("No data provided for download file.")
                    return
                }
                try {
                    // Missing fields become empty strings, and any exception, including one from
                    // FileDownload, is reported.
                    val obj = JSONObject(data)
                    val clearData = obj.optString("data")
                    val name = obj.optString("fileName")
                    val mime = obj.optString("fileType")
                    val download = FileDownload(clearData, name, mime)

                    listener.downloadFile(download)
                } catch (e: Exception) { appBridge.getCallback().captureException(e) }
            }
            else -> {
                // Unknown names raise a TypeError inside the page; for example, command foo throws
                // "[foo] native command does not exist". The no-op callback discards the result.
                val javascriptErrorMessage = "throw new TypeError('[$command] native command does not exist');"
                webView.evaluateJavascript(javascriptErrorMessage, NoOpJsCallback())
            }
        }
    }

    @JavascriptInterface
    fun executeNativeCommandByNameWithArguments(name: String?) {
        // JavaScript interface methods run on a WebView background thread, so the work is posted
        // to the main looper, where calls such as evaluateJavascript must run. The command
        // therefore executes after this method has already returned to JavaScript.
        Handler(Looper.getMainLooper()).post { handleNativeCommand(name, null) }
    }

    /**
     * The page picks an overload by argument count; this one forwards the payload unchanged.
     */
    @JavascriptInterface
    fun executeNativeCommandByNameWithArguments(name: String?, data: String?) {
        Handler(Looper.getMainLooper()).post { handleNativeCommand(name, data) }
    }

    // The id is not used; the name and the data are forwarded.
    @JavascriptInterface
    fun executeNativeCommandByNameWithArguments(name: String?, id: String?, data: String?) {
        Handler(Looper.getMainLooper()).post { handleNativeCommand(name, data) }
    }

    fun rejectPromise(id: String, reason: String?) {
        // Calls the page's SPBridge rejector for this id, with the reason passed as a quoted
        // JavaScript string; the script's result goes to RejectPromiseCallback.
        webView.evaluateJavascript("window.SPBridge.rejectPromiseById(\"${id}\", ${JSONObject.quote(reason)})", RejectPromiseCallback(id))
    }

    fun resolvePromise(id: String, reason: String?) {
        // The second argument is the value the promise resolves with, quoted the same way as in
        // rejectPromise.
        webView.evaluateJavascript("window.SPBridge.resolvePromiseById(\"${id}\", ${JSONObject.quote(reason)})", ResolvePromiseCallback(id))
    }

    @JavascriptInterface
    fun getAppVersion(): String {
        return appBridge.getAppVersion()
    }

    override fun onPageFinished(view: WebView, url: String) {
        // appBridge.onResume runs after every finished page, not only the first.
        appBridge.onResume()
        // This is the bundled index page on WebViewAssetLoader's default domain, served through
        // the /assets/ handler registered in init.
        if (!pageLoaded && url == "https://appassets.androidplatform.net/assets/webapp/index.html") {
            pageLoaded = true
            listener.onWebAppLoaded(url)
        }
        super.onPageFinished(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // mailto links open in an external app. True is returned even when no app handles them, so
        // the WebView never navigates to a mailto URL. Other URLs return false and load in the
        // WebView.
        if (url.startsWith("mailto:", false)) {
            try {
                view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) { appBridge.getCallback().captureException(e) }
            return true
        }
        return false
    }

    // Bundled files are served through the asset path matchers; the first handler with a response wins.
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? {
        var response: WebResourceResponse? = null
        val uri: Uri = request.getUrl()
        // Null for URLs the loader doesn't handle, which lets the WebView fetch them normally.
        response = assetLoader.shouldInterceptRequest(uri)
        val requestURI: String = request.getUrl().toString()
        // Sets the JavaScript MIME type on served asset responses whose URL ends in js, such as
        // .../main.js.
        if (requestURI.endsWith("js") && response != null) response.setMimeType("text/javascript")
        return response
    }

    fun handlePromiseCommand(command: String, promiseId: String, data: String?) {
        // A null payload is rejected at once. The two-argument executePromiseCommand passes an
        // empty string, so commands sent without a payload still get past this check.
        if (data == null) {
            rejectPromise(promiseId, "Data returned null.")
            return
        }

        when (command) {
            "getLocale" -> {
                try {
                    // Jobs called directly run on the main thread. The wrapped ones have their
                    // exceptions reported instead of propagating out of the posted runnable.
                    PromiseGetLocaleJob(this, promiseId).run()
                } catch (exception: Exception) {
                    appBridge.getCallback().captureException(exception)
                }

            }
            "getInstallUUID" -> {
                PromiseGetInstallUuidJob(this, promiseId).run()
            }
            "isDeviceSecure" -> {
                PromiseIsDeviceSecureJob(this, promiseId).run()
            }
            "captureAccountFinished" -> {
                PromiseCaptureAccountFinishedJob(this, promiseId).run()
            }
            "scanQrCode" -> {
                // Launched in a new MainScope on the main dispatcher, so handlePromiseCommand
                // returns before the job finishes.
                MainScope().launch { PromiseScanQrCodeJob(this@WebViewInterface, promiseId).run() }
            }
            "getTfaCodeFromClipboard" -> {
                try {
                    PromiseGetTfaCodeFromClipboardJob(this, promiseId).run()
                } catch (e: Exception) { appBridge.getCallback().captureException(e) }

            }
            "getMobileSettings" -> {
                try {
                    MainScope().launch { PromiseGetMobileSettingsJob(this@WebViewInterface, promiseId).run() }

                } catch (e : Exception) { appBridge.getCallback().captureException(e) }
            }
            "handleSSOWindow" -> {
                MainScope().launch { PromiseHandleSsoWindowJob(data, this@WebViewInterface, promiseId).run() }
            }
            "setScreenshotEnabled" -> {
               PromiseSetScreenshotStateJob(data, this, promiseId).run()
            }

            "isRooted" -> {
                PromiseIsRootedJob(this, promiseId).run()
            }

            "setDiagnostics" -> {
                PromiseSetDiagnosticsJob(data, this, promiseId).run()
            }
            "getCapturedAccount" -> {
                PromiseGetCapturedAccountJob(this, promiseId).run()
            }

            else ->  if (cryptoAdapter.supportedCommands.contains(command)) {
                // Names not handled above go first to the crypto adapter and then to the storage
                // adapter, both run on Dispatchers.Default off the main thread. A name in neither
                // list is rejected with "Not found".
                MainScope().launch { withContext(Dispatchers.Default) { HandleCryptoCommandBlock(cryptoAdapter, command, promiseId, data)() } }
            } else if (storageAdapter.supportedCommands.contains(command)) {
                MainScope().launch { withContext(Dispatchers.Default) { storageAdapter.handleStorageCommands(command, promiseId, data) } }
            } else {
                rejectPromise(promiseId, "Not found")
            }
        }
    }

    @JavascriptInterface
    fun executePromiseCommand(command: String, promiseId: String) {
        // Posts an empty-string payload rather than null, so handlePromiseCommand's null check
        // doesn't reject these calls.
        Handler(Looper.getMainLooper()).post { handlePromiseCommand(command, promiseId, "") }
    }

    @JavascriptInterface
    fun executePromiseCommand(command: String, promiseId: String, data: String) {
        // The payload arrives from JavaScript and is forwarded unchanged on the main thread.
        Handler(Looper.getMainLooper()).post { handlePromiseCommand(command, promiseId, data) }
    }
}
