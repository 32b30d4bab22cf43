package common

import com.google.android.gms.tasks.OnFailureListener
import core.InAppUpdate

/**
 * The update info could not be had (no Play Store, no network): reported, nothing else happens.
 */
class InAppUpdateListener(private val inAppUpdate: InAppUpdate) : OnFailureListener {

    override fun onFailure(e: Exception) {
        inAppUpdate.options.getCallback().captureException(e)
    }
}
