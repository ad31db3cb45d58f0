/*
 * Starts Google Play in-app update flows for an activity. Each starter class is a function object
 * passed to addOnSuccessListener on the manager's appUpdateInfo task. When that task yields an
 * AppUpdateInfo, the starter checks availability and whether its update type is allowed, then
 * launches the flow under the shared requestCode. The flexible check also registers an
 * install-state listener on the manager.
 */
package app.reload

import android.app.Activity
import android.content.IntentSender
import android.util.Log
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

object AppUpdateHelper {
    /**
     * Both starters read this when they launch a flow, and the activity receives the flow's result
     * under this code, so a change affects only flows started afterwards.
     */
    var requestCode: Int = 302


    /**
     * Implementing (Any?) -> Unit lets an instance be passed straight to addOnSuccessListener;
     * this one only ever requests the IMMEDIATE type.
     */
    class ImmediateUpdateStarter(private val appUpdateManager: AppUpdateManager, private val activity: Activity) : (Any?) -> Unit {
        private fun startUpdateFlow(appUpdateInfo: AppUpdateInfo) {
            // Only these two availability states launch a flow, and any other state does nothing.
            // The developer-triggered state lets an update that was already started be shown
            // again.
            when (appUpdateInfo.updateAvailability()) {
                UpdateAvailability.UPDATE_AVAILABLE,
                UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                    if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        try {
                            appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo, AppUpdateType.IMMEDIATE, activity, requestCode
                            )
                        } catch (e: IntentSender.SendIntentException) {
                            // A failed launch is only printed, with no retry and no report to the
                            // caller.
                            e.printStackTrace()
                        }
                    }
                }
            }
        }

        override fun invoke(result: Any?) {
            // The task result must be an AppUpdateInfo; anything else throws ClassCastException
            // here.
            startUpdateFlow(result as AppUpdateInfo)
        }
    }

    /**
     * Mirrors ImmediateUpdateStarter except that it checks for and requests the FLEXIBLE type.
     */
    class FlexibleUpdateStarter(private val appUpdateManager: AppUpdateManager, private val activity: Activity) : (Any?) -> Unit {
        private fun startUpdateFlow(appUpdateInfo: AppUpdateInfo) {
            when (appUpdateInfo.updateAvailability()) {
                UpdateAvailability.UPDATE_AVAILABLE,
                UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                    if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                        try {
                            appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo, AppUpdateType.FLEXIBLE, activity, requestCode
                            )
                        } catch (e: IntentSender.SendIntentException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }

        override fun invoke(result: Any?) {
            startUpdateFlow(result as AppUpdateInfo)
        }
    }


    fun checkFlexibleUpdate(appUpdateManager: AppUpdateManager, activity: Activity?) {
        // With no activity, neither the success listener nor the install-state listener is
        // registered.
        if (activity == null) return
        // It logs for every state other than DOWNLOADED and takes no action once the download
        // completes.
        val installStateUpdatedListener = InstallStateUpdatedListener { installState ->
            if (installState.installStatus() != InstallStatus.DOWNLOADED) {
                Log.e("UPDATE", "Not downloaded yet")
            }
        }

        appUpdateManager.appUpdateInfo.addOnSuccessListener(
            FlexibleUpdateStarter(appUpdateManager, activity)
        )
        // This is registered whether or not the flow ends up being launched.
        appUpdateManager.registerListener(installStateUpdatedListener)
    }

    fun checkImmediateUpdate(appUpdateManager: AppUpdateManager, activity: Activity?) {
        // Same null guard as the flexible check, and no install-state listener is added on this
        // path.
        if (activity == null) return
        appUpdateManager.appUpdateInfo.addOnSuccessListener(
            ImmediateUpdateStarter(appUpdateManager, activity)
        )
    }

}
