package app.results

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.api.ErrorReporter
import app.camera.ActionCallback
import app.camera.ForwardingCallback

/**
 * The activity results the password manager screen waits for: the document picker that receives a
 * downloaded file, and the system screen that picks the autofill service. Both launchers are
 * registered when this is built, so it must be built while the fragment or activity is created.
 */
@Suppress("UNCHECKED_CAST")
class ActivityResultHandlers private constructor(
    caller: ActivityResultCaller,
    private val contextOf: () -> Context,
    val errorReporter: ErrorReporter
) {

    constructor(fragment: Fragment, errorReporter: ErrorReporter) :
        this(fragment, { fragment.requireContext() }, errorReporter)

    constructor(activity: FragmentActivity, errorReporter: ErrorReporter) :
        this(activity, { activity }, errorReporter)

    /** Run when the autofill service picker returns RESULT_OK. */
    var onDismiss: (() -> Unit)? = null

    /** The bytes written to the document the picker returns. */
    var fileBytes: ByteArray? = null

    /** Takes an ACTION_CREATE_DOCUMENT intent; the result goes to handleResult. */
    val createDocumentLauncher: ActivityResultLauncher<Intent> = caller.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ForwardingCallback(8, this) as ActivityResultCallback<ActivityResult>
    )

    private val autofillServiceLauncher: ActivityResultLauncher<Intent> = caller.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ActionCallback(2, this) as ActivityResultCallback<ActivityResult>
    )

    /** Writes fileBytes to the document the picker created; a cancelled pick writes nothing. */
    fun handleResult(result: ActivityResult) {
        val uri = result.data?.data
        if (result.resultCode != Activity.RESULT_OK || uri == null) {
            return
        }
        try {
            contextOf().contentResolver.openOutputStream(uri)?.use { stream ->
                stream.write(fileBytes ?: ByteArray(0))
            }
        } catch (e: Exception) {
            errorReporter.captureException(e)
        }
    }

    /** Opens the system screen that asks the user to pick this app as the autofill service. */
    fun launchPending() {
        val context = contextOf()
        val intent = Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, Uri.parse("package:" + context.packageName))
        try {
            autofillServiceLauncher.launch(intent)
        } catch (e: Exception) {
            errorReporter.captureException(e)
        }
    }

    /** Unregisters both launchers. */
    fun clear() {
        createDocumentLauncher.unregister()
        autofillServiceLauncher.unregister()
    }
}
