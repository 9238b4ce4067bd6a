/*
 * Dialog button listener that cancels whichever dialog was clicked; one shared companion instance
 * serves every dialog using it.
 */
package com.evmedor.sacred.screen

import android.content.DialogInterface

internal class CancelClickListener private constructor() : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        dialogInterface.cancel()
    }

    companion object {
        val instance: CancelClickListener = CancelClickListener()
    }
}
