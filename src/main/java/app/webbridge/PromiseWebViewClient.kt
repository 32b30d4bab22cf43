/*
 * Runs JavaScript promises from native code and routes their outcomes back. callJsPromise stores a
 * callback under a fresh UUID and injects a then/catch chain. The page answers through
 * resolveNativePromise or rejectNativePromise, and each answer is handled on the main thread.
 * webView must be assigned before the first call.
 */
package app.webbridge

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.UUID

class PromiseWebViewClient : WebViewClient() {
    lateinit var webView: WebView

    @JvmField
    val pendingPromises =
        ArrayList<Pair<String, (Boolean, String) -> Unit>>()

    fun callJsPromise(functionToExecute: String, callback: (Boolean, String) -> Unit) {
        val promiseId = UUID.randomUUID().toString()

        pendingPromises.add(promiseId to callback)

        // functionToExecute must evaluate to a Promise, e.g. "app.load()" becomes
        // "app.load().then(...)". A rejection reports only err.code.
        webView.evaluateJavascript(
            "$functionToExecute.then((data) => window.NativePromiseResolver.resolveNativePromise('$promiseId',data)).catch((err) => window.NativePromiseResolver.rejectNativePromise('$promiseId',err.code))"
        ) { }
    }

    fun resolvePromise(promiseId: String, result: String?, success: Boolean) {
        val promise = pendingPromises.firstOrNull { it.first == promiseId }

        if (promise != null) {
            pendingPromises.remove(promise)

            val callback = promise.second

            // Callers read the first argument as isError, so a resolved promise passes false. A
            // null result arrives as the text "null".
            callback(!success, result.toString())
        }
    }

    /**
     * Both bridge entry points post to the main looper, so pendingPromises is changed on the main
     * thread.
     */
    @JavascriptInterface
    fun rejectNativePromise(promiseId: String, error: String?) {
        val mainLooper = Looper.getMainLooper()
        Handler(mainLooper).post(RejectPromiseTask(this, promiseId, error))
    }

    @JavascriptInterface
    fun resolveNativePromise(promiseId: String, result: String?) {
        val resolveCallback = Runnable { resolvePromise(promiseId, result, true) }
        val mainLooper = Looper.getMainLooper()
        Handler(mainLooper).post(resolveCallback)
    }

}
