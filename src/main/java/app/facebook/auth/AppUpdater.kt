/*
 * Runs the Play in-app update flow for one activity and shows a restart prompt once an update has
 * downloaded. Construction first normalizes the requested update type. On Lollipop and newer it
 * then creates the update manager, caches one update-info request, registers the install listener
 * and starts the flow straight away. The install listener and checkForDownloadedUpdate both lead
 * to showRestartSnackbar, whose action completes the install and resets the stored update type.
 * unregisterListener detaches the listener that init registered.
 */
package app.facebook.auth

import android.app.Activity
import android.content.IntentSender
import android.os.Build
import android.view.View
import androidx.core.content.ContextCompat
import com.evmedor.sacred.R
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.OnSuccessListener
import com.google.android.play.core.tasks.Task

/**
 * Handles in-app updates via Google Play Core Library.
 */
class AppUpdater(private val activity: Activity, initialUpdateType: Int) {

    private lateinit var appUpdateManager: AppUpdateManager
    /**
     * Filled once in init. startUpdateIfAvailable reuses this same task, so repeated calls see the
     * info from that first request rather than a fresh one.
     */
    private lateinit var appUpdateInfoTask: Task<AppUpdateInfo>
    private lateinit var sessionManager: AppPreferences
    /**
     * After init this is always either IMMEDIATE or FLEXIBLE. It is used both for the allowed-type
     * check and for starting the flow.
     */
    private var updateType: Int

    /**
     * Shows a snackbar prompting the user to restart the app
     * once an update has been downloaded.
     */
    val installListener = object : InstallStateUpdatedListener {
        override fun onStateUpdate(installState: InstallState) {
            // Other statuses, such as downloading or installing, are ignored here.
            if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                showRestartSnackbar()
            }
        }
    }

    init {
        // Any value other than IMMEDIATE, including unknown ints, falls back to FLEXIBLE.
        updateType = when (initialUpdateType) {
            AppUpdateType.IMMEDIATE -> AppUpdateType.IMMEDIATE
            else -> AppUpdateType.FLEXIBLE
        }

        // Below API 21 none of the lateinit fields are assigned, so the update flow never starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appUpdateManager = AppUpdateManagerFactory.create(activity)
            appUpdateInfoTask = appUpdateManager.appUpdateInfo
            appUpdateManager.registerListener(installListener)
            sessionManager = AppPreferences(activity)

            startUpdateIfAvailable()
        }
    }

    /**
     * Unregisters the install state listener.
     */
    fun unregisterListener() {
        try {
            // Below API 21 the manager was never assigned and this access throws; the catch logs
            // it instead of letting it escape.
            appUpdateManager.unregisterListener(installListener)
        } catch (e: Exception) {
            AppLog.log("AppUpdater : Error in Destroy: $e")
        }
    }

    /**
     * Checks if a downloaded update is waiting to be installed.
     */
    fun checkForDownloadedUpdate() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
            // Asks for fresh update info each time instead of using the cached task, so an update
            // that finished downloading after construction is seen.
            appUpdateManager.appUpdateInfo.addOnSuccessListener(object : OnSuccessListener<AppUpdateInfo> {
                override fun onSuccess(result: AppUpdateInfo) {
                    if (result.installStatus() == InstallStatus.DOWNLOADED) {
                        showRestartSnackbar()
                    }
                    AppLog.log("AppUpdater : Update Status: ${result.installStatus()}")
                }
            })
        } catch (e: Exception) {
            AppLog.log("AppUpdater : Error in Resume: $e")
        }
    }

    /**
     * Checks if an update is available and starts the update flow.
     */
    fun startUpdateIfAvailable() {
        appUpdateInfoTask.addOnSuccessListener(object : OnSuccessListener<AppUpdateInfo> {
            override fun onSuccess(appUpdateInfo: AppUpdateInfo) {
                // The flow starts only when Play reports an update and allows the chosen type;
                // otherwise nothing is logged.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(updateType)) {
                    try {
                        // The outcome is delivered to the activity's result callback with request
                        // code 777.
                        appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            updateType,
                            activity,
                            777 // app update code
                        )
                    } catch (e: IntentSender.SendIntentException) {
                        AppLog.log("AppUpdater : Error in app update : $e")
                    }

                    AppLog.log("AppUpdater : Update availability: ${appUpdateInfo.updateAvailability()}")
                    AppLog.log("AppUpdater : Update Type allowed: ${appUpdateInfo.isUpdateTypeAllowed(updateType)}")
                }
            }
        })
    }

    /**
     * Shows a persistent snackbar telling the user the update is ready to install.
     */
    private fun showRestartSnackbar() {
        // Anchored to the activity's content view and kept on screen until dismissed or acted on,
        // since LENGTH_INDEFINITE has no timeout.
        val snackbar = Snackbar.make(
            activity.findViewById(android.R.id.content),
            "Update has just been downloaded.",
            Snackbar.LENGTH_INDEFINITE
        )
        snackbar.setAction("RESTART", object : View.OnClickListener {
            override fun onClick(view: View) {
                // completeUpdate installs the downloaded update, which restarts the app.
                appUpdateManager.completeUpdate()
                // The stored preference is reset to 0 once the install is requested.
                sessionManager.updateType = 0
            }
        })
        snackbar.setActionTextColor(ContextCompat.getColor(activity, R.color.black))
        snackbar.view.setBackgroundColor(ContextCompat.getColor(activity, R.color.primary))
        snackbar.show()
    }
}
