/*
 * Closes a dialog by cancelling it when its button is clicked.
 */
package app.bible.bookmark

import android.content.DialogInterface

object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
