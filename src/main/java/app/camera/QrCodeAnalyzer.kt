package app.camera

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Reads QR codes from the luminance (Y) plane of each camera frame. The first code read ends the
 * activity with RESULT_OK and the code's text as the result intent's data; later frames are
 * ignored.
 */
class QrCodeAnalyzer(private val activity: Activity) : ImageAnalysis.Analyzer {

    private val reader = QRCodeReader()
    private var decoded = false

    override fun analyze(image: ImageProxy) {
        try {
            if (decoded) {
                return
            }
            val text = decode(image) ?: return
            decoded = true
            activity.setResult(Activity.RESULT_OK, Intent().setData(Uri.parse(text)))
            activity.finish()
        } finally {
            image.close()
        }
    }

    private fun decode(image: ImageProxy): String? {
        // The Y plane has one byte a pixel; each row takes rowStride bytes of the buffer.
        val plane = image.planes[0]
        val buffer = plane.buffer
        buffer.rewind()
        val luminance = ByteArray(buffer.remaining())
        buffer.get(luminance)
        val rowStride = plane.rowStride
        val rows = (luminance.size + rowStride - 1) / rowStride
        val source = PlanarYUVLuminanceSource(
            luminance, rowStride, rows, 0, 0, image.width, image.height, false
        )
        return try {
            reader.decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            // No QR code in this frame.
            null
        } finally {
            reader.reset()
        }
    }
}
