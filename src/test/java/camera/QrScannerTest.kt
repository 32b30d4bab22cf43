/*
 * Tests the QR scan path from end to end. The page's scanQrCode promise makes MainActivity start
 * QrCodeScannerActivity for a result. The scanner checks the camera permission, and a
 * QrCodeAnalyzer frame that decodes finishes it with the text as result data, which MainActivity
 * uses to settle the promise in JavaScript. The test host has no camera, so frames are built by
 * hand: ZXing encodes a QR matrix, frame() copies it into a fake Y plane, and Frame implements
 * ImageProxy around that plane. The scanner activity is built separately from the intent
 * MainActivity started, so the camera permission must be granted or denied before it is built.
 */
package camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.os.Looper
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import app.camera.QrCodeAnalyzer
import com.elrilio.android.MainActivity
import com.elrilio.android.QrCodeScannerActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import testutil.AppDriver
import testutil.AppDriver.lastJs
import testutil.AppDriver.waitUntil
import testutil.AppDriver.web
import java.nio.ByteBuffer
import java.util.UUID

/** The scanQrCode promise, the scanner's permission paths, QR decoding and Up. */
@RunWith(RobolectricTestRunner::class)
class QrScannerTest {
    private lateinit var main: MainActivity

    @Before
    fun start() {
        main = AppDriver.start().get()
        AppDriver.idle()
    }

    /** Asks for a scan as the page does; returns the promise id and the intent MainActivity started. */
    private fun askForScan(): Pair<String, Intent> {
        // A fresh random id per request lets the settling script in lastJs be matched to this
        // request.
        val id = UUID.randomUUID().toString()
        web(main).executePromiseCommand("scanQrCode", id, "{}")
        var started: Intent? = null
        // The scanner intent may appear only after posted work has run, so this polls until an
        // intent is queued instead of reading once.
        waitUntil("the scanner to start") {
            started = shadowOf(main).nextStartedActivityForResult?.intent
            started != null
        }
        // The same intent is used again, both to build the scanner and to deliver its result back
        // to MainActivity.
        assertEquals(QrCodeScannerActivity::class.java.name, started!!.component!!.className)
        return id to started!!
    }

    private fun scanner(intent: Intent, granted: Boolean): QrCodeScannerActivity {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The permission is set before setup(), because the tests show the scanner checks it while
        // being set up: no request when granted, a request when denied.
        if (granted) app.grantPermissions(Manifest.permission.CAMERA) else app.denyPermissions(Manifest.permission.CAMERA)
        return Robolectric.buildActivity(QrCodeScannerActivity::class.java, intent).setup().get()
    }

    /** A camera frame whose Y plane holds [text] as a QR code, rows padded to a wider stride. */
    private fun frame(text: String): Frame {
        // A 240-pixel square image with a 256-byte row stride leaves 16 padding bytes per row. A
        // reader that ignored rowStride would drift 16 bytes further on each row and could not
        // decode the image.
        val size = 240
        val stride = 256
        // The BitMatrix is indexed [x, y], and true marks a dark module.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val luminance = ByteArray(stride * size)
        for (y in 0 until size) for (x in 0 until size) {
            // Dark modules become 0 and light ones 255, stored as the byte -1, while the padding
            // bytes stay 0. Row 2, column 5, for example, lands at index 2 * 256 + 5 = 517.
            luminance[y * stride + x] = if (matrix[x, y]) 0 else 255.toByte()
        }
        val plane = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            // ByteBuffer.wrap is backed by the luminance array, so later edits to that array reach
            // the analyzer. The blank-frame test relies on this.
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luminance)
        }
        return Frame(size, plane)
    }

    /** The camera's part: one YUV frame of which the analyzer reads the Y plane. */
    class Frame(private val size: Int, private val plane: ImageProxy.PlaneProxy) : ImageProxy {
        var closed = false
        override fun close() { closed = true }
        override fun getCropRect() = Rect(0, 0, size, size)
        override fun setCropRect(rect: Rect?) = Unit
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getHeight() = size
        override fun getWidth() = size
        override fun getPlanes() = arrayOf(plane)
        override fun getImageInfo(): ImageInfo = throw UnsupportedOperationException()
        override fun getImage(): Image? = null
    }

    @Test
    fun decodedQrCodeResolvesTheScanPromise() {
        val (id, intent) = askForScan()
        val scanner = scanner(intent, granted = true)
        // Granted: the camera starts at once, with no permission request and no toast.
        assertNull(shadowOf(scanner).lastRequestedPermission)
        assertNull(ShadowToast.getLatestToast())
        // The provider binds the preview and the analyzer to the back camera; this host has no camera.
        waitUntil("the camera to be asked for") {
            // Success is a logged throwable whose message starts with "No available camera", which
            // shows the camera start was attempted before the analyzer is driven by hand.
            ShadowLog.getLogsForTag("QrCodeScanner").any { it.throwable?.message?.startsWith("No available camera") == true }
        }

        val text = "otpauth://totp/site:user?secret=JBFHX9CSUMMI2IFV"
        // Built directly on the scanner activity, because no camera pipeline ever delivers frames
        // here.
        val analyzer = QrCodeAnalyzer(scanner)
        val image = frame(text)
        analyzer.analyze(image)
        // A single decodable frame both finishes the scanner and closes the frame.
        assertTrue(scanner.isFinishing)
        assertTrue(image.closed)
        val result = shadowOf(scanner)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The decoded text returns as the result intent's data string.
        assertEquals(text, result.resultIntent.dataString)

        // The scanner's recorded result code and intent are handed to MainActivity by hand, using
        // the same intent that started the scanner.
        shadowOf(main).receiveResult(intent, result.resultCode, result.resultIntent)
        waitUntil("the promise to settle") { lastJs(main)?.contains(id) == true }
        // JSONObject.quote gives the escaped string literal that the resolve call must contain as
        // its second argument.
        assertEquals("window.SPBridge.resolvePromiseById(\"$id\", ${JSONObject.quote(text)})", lastJs(main))
    }

    @Test
    fun frameWithoutCodeLeavesTheScannerOpen() {
        val (_, intent) = askForScan()
        val scanner = scanner(intent, granted = false)
        // Filling the wrapped array with 255 turns the QR frame into a plain white frame.
        val blank = frame("x").also { it.planes[0].buffer.array().fill(255.toByte()) }
        QrCodeAnalyzer(scanner).analyze(blank)
        // When no code is found, the scanner stays open and waits for the next frame.
        assertFalse(scanner.isFinishing)
    }

    @Test
    fun cancelledScanRejectsThePromise() {
        val (id, intent) = askForScan()
        // A cancel with no intent settles the same promise id by rejecting it.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null)
        waitUntil("the promise to settle") { lastJs(main)?.contains(id) == true }
        assertTrue(lastJs(main)!!.startsWith("window.SPBridge.rejectPromiseById(\"$id\""))
    }

    @Test
    fun refusedPermissionShowsTheToast() {
        val (_, intent) = askForScan()
        val scanner = scanner(intent, granted = false)
        // Because the permission was denied before setup, the scanner asked for the camera
        // permission while being built.
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).lastRequestedPermission.requestedPermissions[0])
        // The denial is delivered directly, since no permission dialog runs here. Idling the main
        // looper then runs any posted work before the toast is read.
        scanner.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Camera permission required", ShadowToast.getTextOfLatestToast())
        // A refusal only warns; the scanner stays open.
        assertFalse(scanner.isFinishing)
    }

    @Test
    fun upButtonReturnsFromTheScanner() {
        val (_, intent) = askForScan()
        val scanner = scanner(intent, granted = false)
        // The action bar must already show the Up affordance before Up is pressed.
        assertTrue(scanner.supportActionBar!!.displayOptions and androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP != 0)
        scanner.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(scanner.isFinishing)
        // Up finishes with RESULT_OK, not a cancel.
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
    }
}
