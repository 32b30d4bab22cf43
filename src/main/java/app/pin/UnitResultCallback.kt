/*
 * Resumes a suspended coroutine with Unit, or with an exception carrying the message when the
 * callback reports an error.
 */
package app.pin

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class UnitResultCallback(
    private val continuation: Continuation<Unit>
) : (Boolean, String) -> Unit {

    override fun invoke(isError: Boolean, message: String) {
        if (isError) {
            continuation.resumeWithException(Exception(message))
        } else {
            continuation.resume(Unit)
        }
    }

}
