package app.webbridge

class PromiseGetLocaleJob(
    private val webViewInterface: WebViewInterface, private val promiseId: String
) {

    /**
     * Resolves with the app's locale; an exception rejects with its message.
     */
    fun run() {
        try {
            val locale = webViewInterface.listener.getLocale()
            webViewInterface.resolvePromise(promiseId, locale)
        } catch (e: Exception) {
            webViewInterface.rejectPromise(promiseId, "${e.message}")
        }
    }
}
