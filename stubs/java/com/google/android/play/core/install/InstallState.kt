// Stand-in for Play Core in-app updates: only the members this app calls; the download state a listener would get (never sent, as no update exists).
package com.google.android.play.core.install

class InstallState(private val status: Int) {
    fun installStatus(): Int = status
}

fun interface InstallStateUpdatedListener {
    fun onStateUpdate(installState: InstallState)
}
