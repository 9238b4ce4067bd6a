/*
 * Stateless singleton button listener that calls cancel on the dialog whose button was clicked.
 */
package com.evmedor.sacred.screen.comment

import android.content.DialogInterface

object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
