package app.webbridge

import android.util.Log
import android.webkit.ValueCallback

/**
 * Result of the script that hands a rejected promise to the page; only logged.
 */
class RejectPromiseCallback(private val promiseId: String) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        Log.v("NativePromise", "rejected $promiseId: $value")
    }
}
