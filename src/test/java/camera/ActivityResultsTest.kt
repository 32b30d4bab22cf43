/*
 * Drives MainActivity under Robolectric through the flows where it starts another activity for a
 * result and then acts on what comes back: a document picker that receives downloaded bytes, the
 * autofill-service settings screen, and the WebView file chooser. Each test starts the flow from
 * the web side and reads the started intent from the shadow activity. It then feeds a result back
 * with receiveResult and idles the main looper, so the activity's handler has run before the
 * assertions. The ShadowFileChooserParams shadow in the Config annotation turns a chooser result
 * into the Uri array that the WebView callback receives.
 */
package camera

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.elrilio.android.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testutil.AppDriver
import testutil.AppDriver.idle
import testutil.AppDriver.web
import java.io.ByteArrayOutputStream

/** The activity results MainActivity waits for (document picker, autofill picker, file chooser). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class ActivityResultsTest {
    /**
     * Rebuilt by start() before every test, so no test sees state left by another.
     */
    private lateinit var main: MainActivity

    @Before
    fun start() {
        // AppDriver.start gives an activity controller and get() takes its activity. The following
        // idle() lets posted startup work finish before any command is sent.
        main = AppDriver.start().get()
        idle()
    }

    /**
     * Sends a command by name with an optional JSON string, the way the page's bridge does. It
     * then idles, so any intent the command starts is already recorded when started() reads it.
     */
    private fun native(command: String, data: String?) {
        web(main).executeNativeCommandByNameWithArguments(command, data)
        idle()
    }

    /**
     * Each call consumes the next recorded start-for-result. If nothing was started, reading
     * intent throws and the test fails.
     */
    private fun started(): Intent = shadowOf(main).nextStartedActivityForResult.intent

    @Test
    fun downloadFileWritesThePdfToThePickedDocument() {
        // ISO-8859-1 turns every character below 256 into exactly one byte, so the payload holds
        // non-ASCII bytes. The final byte-for-byte comparison then shows the file is written as
        // binary, not re-encoded as text.
        val pdf = "%PDF-1.4\n%\u00e2\u00e3\n1 0 obj\n".toByteArray(Charsets.ISO_8859_1)
        // The file travels as Base64 inside a JSON string, next to its name and MIME type. NO_WRAP
        // keeps the encoding free of line breaks, so it fits inside the JSON string as is.
        val data = """{"data":"${Base64.encodeToString(pdf, Base64.NO_WRAP)}","fileName":"vault.pdf","fileType":"application/pdf"}"""
        native("downloadFile", data)
        val picker = started()
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertEquals("application/pdf", picker.type)
        assertEquals("vault.pdf", picker.getStringExtra(Intent.EXTRA_TITLE))

        // Registering an output stream for this Uri captures whatever MainActivity writes to it
        // through its content resolver.
        val document = Uri.parse("content://downloads/vault.pdf")
        val written = ByteArrayOutputStream()
        shadowOf(main.contentResolver).registerOutputStream(document, written)
        // A RESULT_OK reply whose data is the picked Uri is what makes MainActivity write the
        // bytes.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().setData(document))
        idle()
        assertArrayEquals(pdf, written.toByteArray())
    }

    @Test
    fun cancelledDocumentPickerWritesNothing() {
        // Only the number of bytes written after a cancel is asserted, so the data value's form
        // does not matter here.
        native("downloadFile", """{"data":"a,b","fileName":"vault.csv","fileType":"text/csv"}""")
        val picker = started()
        val document = Uri.parse("content://downloads/vault.csv")
        val written = ByteArrayOutputStream()
        shadowOf(main.contentResolver).registerOutputStream(document, written)
        // The reply still carries the document Uri, so the empty stream shows that the cancel
        // result code alone stops the write.
        shadowOf(main).receiveResult(picker, Activity.RESULT_CANCELED, Intent().setData(document))
        idle()
        assertEquals(0, written.size())
    }

    @Test
    fun enableAutoFillOpensThePickerAndItsDismissalShowsTheWebScreen() {
        val pin = main.viewBinding.pinComponent
        pin.showScreen(4)
        native("enableAutoFill", null)
        val picker = started()
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, picker.action)
        // The data Uri names this app's package in the package: form that the autofill settings
        // request takes.
        assertEquals("package:" + main.packageName, picker.dataString)

        // The reply has no intent data at all; an OK code alone is enough to switch to the
        // password manager view.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, null)
        idle()
        assertEquals(View.VISIBLE, pin.viewBinding.passwordManagerComponent.visibility)
        assertEquals(View.GONE, pin.viewBinding.enableAutoFillView.visibility)
    }

    @Test
    fun fileChooserRequestGetsThePickedFile() {
        val webView = web(main).webView
        // This is the chrome client MainActivity installed on its WebView; the !! below fails the
        // test if none was set.
        val client = shadowOf(webView).webChromeClient
        var picked: Array<Uri>? = null
        // A hand-built params object whose createIntent supplies the GET_CONTENT intent checked
        // below.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // The callback keeps whatever array MainActivity hands back, so the test can compare it.
        client!!.onShowFileChooser(webView, ValueCallback { picked = it }, params)
        val chooser = started()
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)

        val file = Uri.parse("content://media/picked.png")
        // The shadow parser turns this OK reply into a one-element array holding the data Uri.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
        idle()
        assertArrayEquals(arrayOf(file), picked)
        // The callback is used once: a late second result reaches nobody.
        picked = null
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
        assertNull(picked)
    }
}
