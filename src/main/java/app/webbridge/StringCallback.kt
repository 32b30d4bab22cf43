/*
 * Resumes the waiting coroutine with the received string exactly as delivered, without parsing.
 */
package app.webbridge

import android.webkit.ValueCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class StringCallback(private val continuation: Continuation<String>) : ValueCallback<String> {
    override fun onReceiveValue(value: String) {
        continuation.resume(value)
    }
}
