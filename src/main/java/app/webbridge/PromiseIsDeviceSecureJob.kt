/*
 * Asks the listener whether the device is secure and resolves the promise with "true" or "false".
 * Any exception rejects the promise with its message.
 */
package app.webbridge

 class PromiseIsDeviceSecureJob(
    private val webViewInterface: WebViewInterface, private val promiseId: String
) {

    fun run() {
        try {
            val isDeviceSecure = webViewInterface.listener.isDeviceSecure()
            webViewInterface.resolvePromise(promiseId, isDeviceSecure.toString())
        } catch (e: Exception) {
            webViewInterface.rejectPromise(promiseId, "${e.message}")
        }
    }
}
