package webbridge

import android.webkit.ValueCallback

/**
 * Hands the result of the SSO test script on to the caller's callback, when there is one.
 */
class SsoLoginCallback(private val emailCallback: ((String) -> Unit)?) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        emailCallback?.invoke(value.toString())
    }
}
