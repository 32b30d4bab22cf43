/*
 * Resumes the waiting coroutine with the result parsed as a Boolean; a null result or any text
 * other than "true" gives false.
 */
package app.webbridge

import android.webkit.ValueCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class BooleanValueCallback(private val continuation: Continuation<Boolean>) :
    ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        val confirmed = value.toBoolean()
        continuation.resume(confirmed)
    }
}
