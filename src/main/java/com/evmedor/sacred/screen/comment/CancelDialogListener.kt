/*
 * Stateless singleton button listener that cancels the dialog whose button was clicked.
 */
package com.evmedor.sacred.screen.comment

import android.content.DialogInterface

object CancelDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
