package app.webbridge

class PromiseSetScreenshotStateJob(
    private val enabledValue: String,
    private val webViewInterface: WebViewInterface,
    private val promiseId: String
) {

    /**
     * When onFlag is null, nothing is applied but the promise still resolves with
     * "".
     */
    fun run() {
        try {
            val screenshotsEnabled = enabledValue.toBoolean()
            webViewInterface.onFlag?.invoke(screenshotsEnabled)
            webViewInterface.resolvePromise(promiseId, "")
        } catch (e: Exception) {
            webViewInterface.rejectPromise(promiseId, "${e.message}")
        }
    }


}
