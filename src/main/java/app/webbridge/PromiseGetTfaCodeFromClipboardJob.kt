/*
 * Reads the system clipboard through the web view's context and settles the promise promiseId with
 * the first item's text.
 */
package app.webbridge

import android.content.ClipboardManager
import android.content.Context

class PromiseGetTfaCodeFromClipboardJob(
    private val webViewInterface: WebViewInterface, private val promiseId: String
) {

    /**
     * Resolves with the text of the clipboard's first item, "" when the clipboard holds none.
     */
    fun run() {
        try {
            val clipboard = webViewInterface.webView.context
                .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = clipboard.primaryClip
            // A null clip and a clip with no items both give "".
            val text = if (clip != null && clip.itemCount > 0) {
                // coerceToText also yields text for URI or intent items, so a clip that is not
                // plain text still produces a string.
                clip.getItemAt(0).coerceToText(webViewInterface.webView.context).toString()
            } else {
                ""
            }
            webViewInterface.resolvePromise(promiseId, text)
        } catch (e: Exception) {
            // Failures such as a missing service reject with the message.
            webViewInterface.rejectPromise(promiseId, "${e.message}")
        }
    }
}
