package core

import android.app.Activity
import app.api.ClientOptions
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus

/**
 * The Play in-app update of the activity: MainActivity asks the manager for update info on every
 * resume (InAppUpdateCallback, InAppUpdateListener) and unregisters this listener on destroy.
 * A flexible update downloads in the background; once it is downloaded it is installed.
 */
class InAppUpdate(
    val activity: Activity,
    val options: ClientOptions,
    val updateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)
) : InstallStateUpdatedListener {

    init {
        updateManager.registerListener(this)
    }

    override fun onStateUpdate(state: InstallState) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            updateManager.completeUpdate()
        }
    }
}
