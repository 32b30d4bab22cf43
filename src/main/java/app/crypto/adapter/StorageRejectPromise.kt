/*
 * Delivers an error message for a promise id to rejectCallback on the main dispatcher.
 */
package app.crypto.adapter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun StorageAdapter.rejectPromise(
    promiseId: String,
    result: String,
) = withContext(Dispatchers.Main) {
    rejectCallback?.invoke(promiseId, result)
}
