package app.camera

import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import com.elrilio.android.QrCodeScannerActivity
import com.google.common.util.concurrent.ListenableFuture

/**
 * Runs once the camera provider is ready: shows the back camera in the activity's preview view and
 * hands every frame to a QR code analyzer, which ends the activity with the first code it reads.
 */
class CameraReadyRunnable(
    private val providerFuture: ListenableFuture<ProcessCameraProvider>,
    private val activity: QrCodeScannerActivity
) : Runnable {

    override fun run() {
        val preview = Preview.Builder().build()
        preview.surfaceProvider = activity.binding.cameraView.surfaceProvider

        // Only the newest frame is analyzed; frames arriving while one is decoded are dropped.
        val imageAnalysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(activity), QrCodeAnalyzer(activity))

        try {
            val cameraProvider = providerFuture.get()
            cameraProvider.unbindAll()
            cameraProvider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalysis)
        } catch (e: Exception) {
            Log.e(TAG, "Camera use case binding failed", e)
        }
    }

    companion object {
        private const val TAG = "QrCodeScanner"
    }
}
