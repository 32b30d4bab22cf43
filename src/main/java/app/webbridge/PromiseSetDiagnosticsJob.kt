/*
 * Passes the parsed flag to the listener's diagnostics switch, then resolves the promise with an
 * empty string.
 */
package app.webbridge

class PromiseSetDiagnosticsJob(
    private val enabled: String,
    private val webViewInterface: WebViewInterface,
    private val promiseId: String
) {

    fun run() {
        try {
            // Only "true" in any letter case gives true, so "1", "yes" or "" all pass false.
            val diagnosticsEnabled = enabled.toBoolean()
            webViewInterface.listener.setDiagnostics(diagnosticsEnabled)
            webViewInterface.resolvePromise(promiseId, "")
        } catch (e: Exception) {
            webViewInterface.rejectPromise(promiseId, "${e.message}")
        }
    }


}
