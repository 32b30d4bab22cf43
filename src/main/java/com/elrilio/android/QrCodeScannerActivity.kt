/*
 * Shows a camera preview once camera permission is granted. onCreate inflates the layout, builds
 * the binding by hand, and then either starts the camera or requests permission with request code
 * 1. The permission result either starts the camera or shows a toast. startCamera hands
 * CameraReadyRunnable the camera provider future to run once it completes. The up button finishes
 * with RESULT_OK and an intent whose data URI is set.
 */
package com.elrilio.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.elrilio.android.R
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings
import app.camera.CameraReadyRunnable
import viewbinding.ActivityCameraBinding

class QrCodeScannerActivity : AppCompatActivity() {

    companion object {
        const val NO_RESULT_CODE = 0
    }

    lateinit var binding: ActivityCameraBinding

    fun startCamera() {
        // Create the camera initialization future once and reuse it afterwards
        val providerFuture = ProcessCameraProvider.getInstance(this)
        // The main executor makes CameraReadyRunnable run on the UI thread after the provider
        // future completes.
        providerFuture.addListener(CameraReadyRunnable(providerFuture, this), ContextCompat.getMainExecutor(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout is inflated without a parent, so its root becomes the content view directly.
        val view = layoutInflater.inflate(R.layout.camera_scan_activity, null, false)
        val cameraView = ViewBindings.findChildViewById<PreviewView>(view, R.id.cameraView)
        // A missing preview view fails fast, with the resource name in the message, rather than
        // leaving a binding with a null view.
        if (cameraView == null) {
            val resourceName = view.resources.getResourceName(R.id.cameraView)
            throw NullPointerException("Missing required view with ID: $resourceName")
        }
        // The cast throws if the layout's root is anything other than a ConstraintLayout.
        val layout = view as ConstraintLayout
        binding = ActivityCameraBinding(layout, cameraView)
        setContentView(layout)

        val actionBar = supportActionBar
        if (actionBar != null) {
            // Show the home-as-up button in the action bar
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        when {
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED -> {
                startCamera()
            }
            else -> {
                // Request code 1 must match the check in onRequestPermissionsResult, which starts
                // the camera when permission is granted.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean  {
        // After finishing, the handler still falls through to the superclass call below.
        if (item.itemId == android.R.id.home) {
            val return_intent = Intent()
            return_intent.setData(Uri.parse(""))
            setResult(Activity.RESULT_OK, return_intent)
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A denial, an empty result array or any other request code all end in the toast.
        if (requestCode == 1 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            Toast.makeText(this, "Camera permission required", Toast.LENGTH_LONG).show()
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
