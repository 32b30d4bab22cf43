/*
 * Resolves the promise with the listener's root check as "true" or "false". Any exception rejects
 * the promise with its message.
 */
package app.webbridge

class PromiseIsRootedJob(
    private val webViewInterface: WebViewInterface, private val promiseId: String
) {

    fun run() {
        try {
            val isRooted = webViewInterface.listener.isRooted()
            webViewInterface.resolvePromise(promiseId, isRooted.toString())
        } catch (e: Exception) {
            webViewInterface.rejectPromise(promiseId, "${e.message}")
        }
    }

}
