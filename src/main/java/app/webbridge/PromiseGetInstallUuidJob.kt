package app.webbridge

class PromiseGetInstallUuidJob(
    private val webViewInterface: WebViewInterface, private val promiseId: String
) {

    /**
     * Resolves with the install id, generated on first use; an exception rejects with its message.
     */
    fun run() {
        try {
            val installId = webViewInterface.listener.getInstallId()
            webViewInterface.resolvePromise(promiseId, installId)
        } catch (e: Exception) {
            webViewInterface.rejectPromise(promiseId, "${e.message}")
        }
    }
}
