package app.webbridge

import android.webkit.ValueCallback

/**
 * Receives the result of a script whose value nobody needs, and drops it.
 */
class NoOpJsCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
    }
}
