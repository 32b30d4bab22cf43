/*
 * Suspends on the listener's QR scan and resolves the promise with the result text, or "null" for
 * a null result. Exceptions reject the promise with their message.
 */
package app.webbridge

class PromiseScanQrCodeJob(
    private val webViewInterface: WebViewInterface, private val promiseId: String
) {
    suspend fun run() {
        try {
            val result = webViewInterface.listener.scanQrCode()
            webViewInterface.resolvePromise(promiseId, result.toString())
        } catch (e: Exception) {
            webViewInterface.rejectPromise(
                promiseId, "${e.message}"
            )
        }
    }


}
