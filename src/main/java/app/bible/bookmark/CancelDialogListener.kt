/*
 * Dialog button listener that only cancels its dialog, shared through one CANCEL_LISTENER
 * instance.
 */
package app.bible.bookmark

import android.content.DialogInterface

class CancelDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

    companion object {
        val CANCEL_LISTENER = CancelDialogListener()
    }
}
