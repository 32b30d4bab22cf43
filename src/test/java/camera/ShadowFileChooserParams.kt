package camera

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stands in for the WebView provider (Chromium), which Robolectric lacks: FileChooserParams.parseResult
 * hands the chooser's result to it. Like the provider, a RESULT_OK intent's data Uri is the one file
 * picked; anything else is no file (null).
 */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            val uri = if (resultCode == Activity.RESULT_OK) data?.data else null
            return uri?.let { arrayOf(it) }
        }
    }
}
