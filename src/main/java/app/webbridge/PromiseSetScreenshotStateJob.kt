package app.webbridge

class PromiseSetScreenshotStateJob(
    private val enabledValue: String,
    private val webViewInterface: WebViewInterface,
    private val promiseId: String
) {

    /**
     * When onScreenshotEnabledChanged is null, nothing is applied but the promise still resolves with
     * "".
     */
    fun run() {
        try {
            val screenshotsEnabled = enabledValue.toBoolean()
            webViewInterface.onScreenshotEnabledChanged?.invoke(screenshotsEnabled)
            webViewInterface.resolvePromise(promiseId, "")
        } catch (e: Exception) {
            webViewInterface.rejectPromise(promiseId, "${e.message}")
        }
    }


}
