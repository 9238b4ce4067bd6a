// Stand-in for Play Core in-app updates: only the members this app calls; there is no store here, so it always reports no update available and never starts a flow.
package com.google.android.play.core.appupdate

import android.app.Activity
import android.content.Context
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.Task

class AppUpdateManager internal constructor() {

    /**
     * Kept but never called, as no install state is ever produced.
     */
    private val listeners = mutableListOf<InstallStateUpdatedListener>()

    val appUpdateInfo: Task<AppUpdateInfo>
        get() = Task(AppUpdateInfo())

    fun registerListener(listener: InstallStateUpdatedListener) {
        listeners.add(listener)
    }

    fun unregisterListener(listener: InstallStateUpdatedListener) {
        listeners.remove(listener)
    }

    /** No update is ever available, so no flow starts. */
    fun startUpdateFlowForResult(info: AppUpdateInfo, updateType: Int, activity: Activity, requestCode: Int): Boolean = false

    /** Nothing was downloaded, so there is nothing to install. */
    fun completeUpdate(): Task<Void> = Task(null)
}

object AppUpdateManagerFactory {
    @JvmStatic
    fun create(context: Context): AppUpdateManager = AppUpdateManager()
}

class AppUpdateInfo internal constructor() {
    fun updateAvailability(): Int = UpdateAvailability.UPDATE_NOT_AVAILABLE
    fun isUpdateTypeAllowed(updateType: Int): Boolean = false
    fun installStatus(): Int = InstallStatus.UNKNOWN
}
