/*
 * Wraps a plain Dialog whose content is a ProgressBar next to a TextView. It holds at most one
 * pending dismiss callback. Only this class's dismiss() closes the private dialog and fires that
 * callback.
 */
package app.ui.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.ui.dialog.listener.DialogCallback

/**
 * A modal spinner with an optional message, shown while a request runs. A callback set with
 * setOnDismissCallback runs once the dialog is dismissed, or at once when it is not showing.
 */
class LoadingDialog(context: Context) {
    private val messageView = TextView(context)
    private val dialog = Dialog(context).apply {
        // Back presses and taps outside do not close it.
        setCancelable(false)
        setContentView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(48, 48, 48, 48)
            addView(ProgressBar(context))
            addView(messageView)
        })
    }
    private var onDismissed: DialogCallback? = null

    fun show(message: String? = null) {
        // A null message clears any earlier text. A second show() while the dialog is open only
        // changes the text.
        messageView.text = message.orEmpty()
        if (!dialog.isShowing) dialog.show()
    }

    fun dismiss() {
        if (dialog.isShowing) dialog.dismiss()
        onDismissed?.let {
            // The callback is cleared before it runs. A callback that calls dismiss() therefore
            // does not run again, and one it sets itself is kept.
            onDismissed = null
            it.onDismissed(this)
        }
    }

    val isShowing: Boolean get() = dialog.isShowing

    fun setOnDismissCallback(callback: DialogCallback) {
        onDismissed = callback
        if (!dialog.isShowing) dismiss()
    }
}
