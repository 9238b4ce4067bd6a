/*
 * A single-method interface, so a Kotlin lambda can be passed where LoadingDialog expects the
 * callback.
 */
package app.ui.dialog.listener

import app.ui.dialog.LoadingDialog

/**
 * Runs once a LoadingDialog has been dismissed.
 */
fun interface DialogCallback {
    fun onDismissed(dialog: LoadingDialog)
}
