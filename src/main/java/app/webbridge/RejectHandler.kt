/*
 * Passes an id and nullable error straight to WebViewInterface.rejectPromise.
 */
package app.webbridge

class RejectHandler(private val webViewInterface: WebViewInterface) : (String, String?) -> Unit {
    override fun invoke(id: String, error: String?) {
        webViewInterface.rejectPromise(id, error)
    }
}
