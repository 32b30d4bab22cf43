package app.webbridge

import org.json.JSONObject

class PromiseGetCapturedAccountJob(
    private val webViewInterface: WebViewInterface, private val promiseId: String
) {

    /**
     * Resolves with the account captured by autofill as {"username", "password", "accountUrl"},
     * or with "" when there is none. The account is handed out once.
     */
    fun run() {
        try {
            val account = webViewInterface.listener.takeCapturedAccount()
            val result = if (account == null) {
                ""
            } else {
                JSONObject()
                    .put("username", account.name)
                    .put("password", account.secret)
                    .put("accountUrl", account.sessionKey)
                    .toString()
            }
            webViewInterface.resolvePromise(promiseId, result)
        } catch (e: Exception) {
            webViewInterface.rejectPromise(promiseId, "${e.message}")
        }
    }
}
