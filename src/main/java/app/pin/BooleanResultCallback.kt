/*
 * Resumes a suspended coroutine with a Boolean, or throws the message as an exception when the
 * callback reports an error.
 */
package app.pin

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class BooleanResultCallback(
    private val continuation: Continuation<Boolean>
) : (Boolean, String) -> Unit {

    override fun invoke(isError: Boolean, message: String) {
        if (isError) {
            continuation.resumeWithException(Exception(message))
        } else {
            // Only "true", ignoring case, gives true; any other text gives false.
            continuation.resume(message.toBoolean())
        }
    }

}
