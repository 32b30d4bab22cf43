package app.webbridge

import org.json.JSONObject

class PromiseHandleSsoWindowJob(
    private val data: String,
    private val webViewInterface: WebViewInterface,
    private val promiseId: String
) {

    /**
     * Expects {"url", "redirectUrlPrefix"}. Suspends until the SSO redirect comes back and
     * resolves with it; a cancel or any other exception rejects with its message.
     */
    suspend fun run() {
        try {
            val obj = JSONObject(data)
            val url = obj.getString("url")
            val redirectUrlPrefix = obj.getString("redirectUrlPrefix")
            val result = webViewInterface.listener.authenticateWithSSOWindow(url, redirectUrlPrefix)
            webViewInterface.resolvePromise(promiseId, result)
        } catch (e: Exception) {
            webViewInterface.rejectPromise(promiseId, "${e.message}")
        }
    }
}
