/*
 * Passes an id and nullable value straight to WebViewInterface.resolvePromise.
 */
package app.webbridge

class ResolveHandler(private val webViewInterface: WebViewInterface) : (String, String?) -> Unit {
    override fun invoke(id: String, confirmed: String?) {
        webViewInterface.resolvePromise(id, confirmed)
    }
}
