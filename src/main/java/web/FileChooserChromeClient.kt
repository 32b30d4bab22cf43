package web

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import app.camera.ForwardingCallback

/**
 * Answers the web page's file inputs: the chooser intent the WebView describes is launched, and
 * its result goes back to the WebView's callback (ForwardingCallback). The launcher is registered
 * when this is built, so it must be built while the fragment or activity is created.
 */
@Suppress("UNCHECKED_CAST")
class FileChooserChromeClient(caller: ActivityResultCaller) : WebChromeClient() {

    /** The WebView's callback for the chooser that is open, or null when none is. */
    @JvmField
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    private val fileChooserLauncher: ActivityResultLauncher<Intent> = caller.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ForwardingCallback(2, this) as ActivityResultCallback<ActivityResult>
    )

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        if (fileChooserParams == null) {
            return false
        }
        this.filePathCallback = filePathCallback
        fileChooserLauncher.launch(fileChooserParams.createIntent())
        return true
    }
}
