package core

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * The update info that arrives on resume: an update downloaded earlier is installed; an
 * available one that may be taken as a flexible update starts the Play update flow.
 */
class InAppUpdateCallback(private val inAppUpdate: InAppUpdate) : (AppUpdateInfo) -> Unit {

    override fun invoke(info: AppUpdateInfo) {
        val manager = inAppUpdate.updateManager
        if (info.installStatus() == InstallStatus.DOWNLOADED) {
            manager.completeUpdate()
        } else if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
            info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
        ) {
            manager.startUpdateFlow(info, inAppUpdate.activity, AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE))
        }
    }
}
