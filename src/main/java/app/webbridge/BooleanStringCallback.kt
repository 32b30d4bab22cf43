/*
 * Resumes the waiting coroutine with true only when the result reads "true" in any letter case;
 * any other text gives false.
 */
package app.webbridge

import android.webkit.ValueCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class BooleanStringCallback(private val continuation: Continuation<Boolean>) :
    ValueCallback<String> {

    override fun onReceiveValue(result: String) {
        val confirmed = result.toBoolean()
        continuation.resume(confirmed)
    }

}
