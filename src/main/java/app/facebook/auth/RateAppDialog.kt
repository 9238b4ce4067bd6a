package app.facebook.auth

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.facebook.auth.MessageHelper.Utils.formatTimestamp
import com.evmedor.sacred.R.id as ViewIds
import com.evmedor.sacred.R
import com.evmedor.sacred.screen.DailyDevotionalDetailActivity
import com.evmedor.sacred.screen.HomeActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

class RateAppDialog(private val activity: Activity) : View.OnClickListener {
    private val prefs = AppPreferences(activity)
    private val networkHelper=NetworkChecker(activity)
    private val rateDialog: Dialog

    init {
        rateDialog = Dialog(activity, R.style.CustomDialogTheme)
        rateDialog.setContentView(R.layout.layout_dialog_rate_app)
        rateDialog.setCanceledOnTouchOutside(false)
        rateDialog.setCancelable(false)

        (rateDialog.findViewById<TextView>(ViewIds.rateNowButton)).setBackgroundResource(R.drawable.draw_dialog_back)
        (rateDialog.findViewById<TextView>(ViewIds.rateLaterButton)).setOnClickListener(this)
        (rateDialog.findViewById<TextView>(ViewIds.rateNowButton)).setOnClickListener(this)
        (rateDialog.findViewById<ImageView>(ViewIds.closeButton)).setOnClickListener(this)

        rateDialog.setOnDismissListener(DismissListener)
    }

    object DismissListener : DialogInterface.OnDismissListener {

        override fun onDismiss(di: DialogInterface) {

        }

    }

    fun showRateDialogIfNeeded() {

        AppLog.log("Show rate dialog : " + prefs.showRateDialog)
        AppLog.log("rate count : " + prefs.rateCount)
        AppLog.log("Context : " + isHostActivity())

        val cal_s = Calendar.getInstance()
        AppLog.logWithTag("timee",cal_s.time.toString())


        try {
            // Example: rateCount 4, showRateDialog false and a HomeActivity host show the dialog
            // and reset the count to 0. Four more counted days are then needed before the count
            // exceeds 3 again.
            if (!prefs.showRateDialog && prefs.rateCount!! > 3 && isHostActivity()) {
                rateDialog.show()
                prefs.rateCount=0
                prefs.showRateDialog
            }else{
                try {
                    // Both times go through formatTimestamp with yyyy-MM-dd and are parsed back
                    // with the same pattern, so the comparison is by calendar date and the count
                    // rises at most once per day, however often this runs.
                    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)

                    // On first use rateDialogDate is 0, so date1 is the epoch date, earlier than
                    // today; the count goes from its default 1 to 2 and today is stored. Two more
                    // counted days bring it to 4, and the next call on a host screen shows the
                    // dialog.
                    val date1 = sdf.parse(formatTimestamp(prefs.rateDialogDate!!,"yyyy-MM-dd")!!)
                    AppLog.logWithTag("app",formatTimestamp(prefs.rateDialogDate!!,"yyyy-MM-dd")!!)

                    // date1.before(date2) is true if date1 is earlier than date2
                    val date2Cal = Calendar.getInstance()
                    val date2 = sdf.parse(formatTimestamp(date2Cal.timeInMillis, "yyyy-MM-dd")!!)
                    AppLog.logWithTag("app",formatTimestamp(Calendar.getInstance().timeInMillis, "yyyy-MM-dd")!!)

                    if (date1!!.before(date2)){

                        val cal = Calendar.getInstance()
                        prefs.rateDialogDate=cal.timeInMillis
                        prefs.rateCount=prefs?.rateCount?.plus(1)
                        AppLog.debug("app","Date1 is before Date2")

                    }else{
                        AppLog.debug("app","Date1 is same as  Date2")
                    }
                }catch (e:Exception){
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            // Logs failures from the show branch; date errors are already caught by the inner
            // handler.
            AppLog.log("error in rate app : " + e.toString())
        }

    }

    /**
     * The dialog can show only on these two screens; elsewhere the daily count still rises.
     */
    fun isHostActivity(): Boolean {
        return activity is HomeActivity || activity is DailyDevotionalDetailActivity
    }

    /**
     * Sets showRateDialog to true only if at most 10 seconds have passed since the rate-now tap: 8
     * s gives true and 25 s gives false. TimeUnit.convert truncates, so 10,900 ms counts as 10 s
     * and still gives true. With no click stored, rateClickTime reads as now, so the gap is about
     * 0 and the flag turns true.
     */
    fun updateRateCooldown() {

        val timeNow = System.currentTimeMillis()
        val diff = timeNow - prefs.rateClickTime!!
        val diffSecond = TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS)
        AppLog.log("Difference in second : $diffSecond")
        prefs.showRateDialog = diffSecond <= 10

    }

    @SuppressLint("HardwareIds")
    override fun onClick(view: View?) {
        if (view != null) {

            if (view === rateDialog.findViewById<View>(ViewIds.rateNowButton)) {
                if (rateDialog.isShowing) {
                    rateDialog.dismiss()
                }

                // Saved before the store opens, as the start time that updateRateCooldown measures
                // from.
                prefs.rateClickTime = System.currentTimeMillis()
                try {
                    if(networkHelper.isNetworkAvailable()){
                        val myIntent = Intent(Intent.ACTION_VIEW)
                        myIntent.data = Uri.parse("market://details?id=" + activity.applicationContext.packageName)

                        activity.startActivityForResult(myIntent,1001)
                    }else{
                        AppHelper.utils.showErrorSnackbar(activity, activity.findViewById(android.R.id.content), activity.getString(R.string.err_no_connection))

                    }

                } catch (ignored: Exception) {
                    // Reached when the market URI cannot be opened, for example when no app
                    // handles it.
                    AppHelper.utils.showErrorSnackbar(activity, activity.findViewById(android.R.id.content), activity.getString(R.string.play_store_error))

                }

            } else if (view === rateDialog.findViewById<View>(ViewIds.rateLaterButton)) {
                // Later and close only dismiss the dialog and change no counters, so it returns
                // once rateCount passes 3 again.
                if (rateDialog.isShowing) {
                    rateDialog.dismiss()
                }
            } else if (view === rateDialog.findViewById<View>(ViewIds.closeButton)) {
                if (rateDialog.isShowing) {
                    rateDialog.dismiss()
                }
            }
        }


    }

}
