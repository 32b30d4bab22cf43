/*
 * Function object that forwards an id and nullable result to WebViewInterface.resolvePromise.
 */
package app.webbridge

class ResolveAdapter(private val webViewInterface: WebViewInterface) : (String, String?) -> Unit {
    override fun invoke(id: String, result: String?) {
        webViewInterface.resolvePromise(id, result)
    }
}
