package com.elrilio.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.camera.lifecycle.e
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import b0.u_2
import callback.ConfigureAction
import com.bitdefender.passmanager.R
import d1.a_2
import f.h_2
import f.w_2
import g0.f_2
import g6.d_2
import s0.b_2
import app.camera.k_2
import viewbinding.ActivityCameraBinding

class QrCodeScannerActivity : h_2() {

    companion object {
        const val NO_RESULT_CODE = 0
    }

    lateinit var binding: ActivityCameraBinding

    fun startCamera() {
        // Create the camera initialization future once and reuse it afterwards
        val cameraProvider = e.f
        // The check and the store happen under one lock, so two concurrent callers cannot each
        // create a future.
        val initializeFuture = synchronized(cameraProvider.a) {
            var future = cameraProvider.b
            if (future == null) {
                val cameraX = u_2(this)
                future = b_2.a(androidx.camera.lifecycle.b_2(cameraProvider, cameraX))
                cameraProvider.b = future
            }
            future
        }
        val providerFuture = f_2.h(initializeFuture, ConfigureAction(4, this), d_2.u())
        providerFuture.g(k_2(12, providerFuture, this), a_2.c(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val view = layoutInflater.inflate(R.layout.camera_scan_activity, null, false)
        // Fails fast, naming the missing resource, when the layout has no preview view.
        val cameraView = d_2.w(view, R.id.cameraView) as PreviewView?
        if (cameraView == null) {
            val resourceName = view.resources.getResourceName(R.id.cameraView)
            throw NullPointerException("Missing required view with ID: $resourceName")
        }
        val layout = view as ConstraintLayout
        binding = ActivityCameraBinding(6, layout, cameraView)
        setContentView(layout)

        val actionBar = z()
        if (actionBar != null) {
            // Show the home-as-up button in the action bar
            val toolbarActionBar = actionBar as w_2
            val displayOptions = toolbarActionBar.e.o()
            toolbarActionBar.h = true
            // Clears bit 4 and then sets it, leaving every other display option as it was; for
            // example, options 8 become 12.
            toolbarActionBar.e.m(displayOptions and 4.inv() or 4)
        }

        when {
            // When permission is already granted, the camera starts at once. Otherwise request
            // code 1 is matched in onRequestPermissionsResult.
            a_2.a(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED -> {
                startCamera()
            }
            else -> {
                c1.a_2.d(this, arrayOf(Manifest.permission.CAMERA), 1)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean  {
        // Up navigation ends the activity with RESULT_OK and an intent carrying a data URI. The
        // item still passes to the superclass afterwards.
        if (item.itemId == R.id.home) {
            val return_intent = Intent()
            return_intent.setData(Uri.parse(""))
            setResult(Activity.RESULT_OK, return_intent)
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The camera starts only for request code 1 with a first grant. Denials, empty results
        // from a cancelled dialog and any other request code all show the toast.
        if (requestCode == 1 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            Toast.makeText(this, "Camera permission required", Toast.LENGTH_LONG).show()
        }

        // The superclass is called after handling, whatever the outcome.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
