package app.webbridge

class PromiseCaptureAccountFinishedJob(
    private val webViewInterface: WebViewInterface, private val promiseId: String
) {

    /**
     * The web app has saved the captured account: the capture task is closed and the promise
     * resolves with "".
     */
    fun run() {
        try {
            webViewInterface.listener.finishCaptureFlow()
            webViewInterface.resolvePromise(promiseId, "")
        } catch (e: Exception) {
            webViewInterface.rejectPromise(promiseId, "${e.message}")
        }
    }
}
