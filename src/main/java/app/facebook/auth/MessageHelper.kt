/*
 * Shared UI and formatting helpers, reached through a companion object so callers invoke them on
 * MessageHelper without an instance. They cover date and text formatting, regex checks on user
 * input, showing or hiding views, and snackbar and toast feedback. markNotificationRead sends a
 * request and reports its outcome through showToast. No state is kept between calls: each method
 * builds its formatters, patterns and views fresh.
 */
package app.facebook.auth

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.network.request.CommentCallback
import app.network.request.NotificationReadRequest

import com.evmedor.sacred.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar

import com.google.gson.JsonElement

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

class MessageHelper {
    companion object Utils {
        /**
         * Returns the companion itself, so MessageHelper.utils.formatDate and
         * MessageHelper.formatDate reach the same member.
         */
        val utils get() = this

        fun formatDate(
            inputFormat: String,
            outputFormat: String,
            inputDate: String
        ): String {

            val sdfSource = SimpleDateFormat(inputFormat, Locale.US)
            val sdfDestination = SimpleDateFormat(outputFormat, Locale.US)
            // Only the parser is given the EST zone; the output formatter keeps the device default
            // zone, so the parsed instant is rendered in local time.
            sdfSource.timeZone = TimeZone.getTimeZone("EST")

            // Input that does not match inputFormat yields an empty string instead of an
            // exception. A malformed pattern throws earlier, at construction, outside this try.
            return try {
                sdfDestination.format(sdfSource.parse(inputDate)!!)
            } catch (e: Exception) {
                ""
            }
        }

        fun pxToDp(px: Float, context: Context): Float {
            val displayMetrics = context.resources.displayMetrics
            // DENSITY_DEFAULT is 160, so a densityDpi of 480 gives a density of 3.0 and 90 px
            // becomes 30 dp.
            val density = displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT
            return px / density
        }

        fun formatTimestamp(timestamp: Long, outputFormat: String): String {
            // Calendar.getInstance uses the device default zone and locale, so the
            // epoch-millisecond timestamp is shown in local time with English month and day names.
            val dateFormat = SimpleDateFormat(outputFormat, Locale.ENGLISH)
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = timestamp
            return dateFormat.format(calendar.time)
        }

        // First letters of the first two words, or the first two letters of a single word
        fun initials(name: String): String {
            var initials = ""
            // A trimmed name of zero or one character returns "". For example, "  ann lee "
            // becomes "al", and "bo" stays "bo"; letter case is kept as typed.
            if (name.trim().length > 1) {
                // Splits only on runs of spaces, so a tab stays inside a word.
                val temp = name.trim().split(Regex(" +"))
                if (temp.size > 1) {
                    initials = initials + (temp[0])[0]
                    initials += (temp[1])[0]
                } else {
                    initials = initials + (temp[0])[0]
                    initials += (temp[0])[1]
                }
            }

            return initials
        }

        fun hideKeyboard(activity: Activity) {
            // Uses the root view's window token, so no focused field is needed. HIDE_NOT_ALWAYS
            // leaves a keyboard that was shown with SHOW_FORCED on screen.
            val view: View = activity.window.decorView.rootView

            // Hide the keyboard given the view
            val imm: InputMethodManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }

        /**
         * As an extension declared inside the companion, this can only be called with the
         * companion in scope as a receiver, e.g. inside with(MessageHelper) {
         * activity.hideKeyboard() }.
         */
        fun AppCompatActivity.hideKeyboard() {
            val view: View = this.window.decorView.rootView

            // Hide the keyboard given the view
            val imm: InputMethodManager =
                this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }

        fun isValidEmail(email: String): Boolean {
            val pattern = Pattern.compile(
                "^[\\w.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}\$",
                Pattern.CASE_INSENSITIVE
            )
            val matcher = pattern.matcher(email)
            return matcher.matches()
        }

        fun showMessageOrList(
            mode: Int,
            textView: TextView?,
            recyclerView: RecyclerView?,
            message: String, ) {
            // Mode 0 shows the message and hides the list. Any other mode shows the list and
            // leaves the text unchanged. If either view is null, nothing changes.
            if (mode == 0) {
                if (textView != null && recyclerView != null) {
                    textView.text = message
                    textView.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                }
            } else {
                if (textView != null && recyclerView != null) {
                    textView.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                }
            }
        }

        fun isAlphabetic(name: String): Boolean {
            // matches() must cover the whole string, so letters and underscores pass, the empty
            // string passes, and digits or spaces fail.
            val pattern = Pattern.compile("[A-Za-z_]*$", Pattern.CASE_INSENSITIVE)
            val matcher = pattern.matcher(name)
            return matcher.matches()
        }

        fun isValidPhone(phone: String): Boolean {
            // Accepts an optional +country code of 1 to 3 digits, then 3, 3 and 4 digits separated
            // by spaces, dashes or parentheses, with an optional extension after x, / or #. For
            // example, "+1 (555) 123-4567 x89" matches.
            val pattern = Pattern.compile(
                "^\\s*(?:\\+?(\\d{1,3}))?[- (]*(\\d{3})[- )]*(\\d{3})[- ]*(\\d{4})(?: *[x/#](\\d+))?\\s*\$",
                Pattern.CASE_INSENSITIVE
            )
            val matcher = pattern.matcher(phone)
            return matcher.matches()
        }

        fun logParams(call: String, params: Map<out String?, String?>) {
            // Writes one error-level line per entry; null keys or values print as "null".
            for (key in params.keys) {
                AppLog.error("$call: $key:${params[key]}")
            }
        }

        fun markNotificationRead(
            activity: Activity,
            userId: String,
            notificationId: String,
            notificationType: String,
            dataUniqueId: String,
            markAs: Int = 1
        ) {
            AppLog.debug("DATAUNIQUEID_call = $notificationId")
            // The request is built and sent at once; both callbacks use the passed activity for
            // strings and toasts.
            NotificationReadRequest(activity, userId, notificationId, notificationType, dataUniqueId, markAs, object :
                CommentCallback {
                // Every failure, whatever its code, shows the generic err_message toast.
                override fun onFailed(code: Int, content: JsonElement?) {
                    AppLog.debug("ReadNotificationCall = error")
                    showToast(activity, activity.getString(R.string.err_message))

                }

                override fun onSuccess(code: Int, content: JsonElement?) {
                    if (content != null) {
                        // Code 0 shows the server's "message" when present and non-null. Code 1
                        // toasts only when marking unread (markAs 0). Other codes, and null
                        // content, do nothing.
                        when (code) {
                            0 -> {
                                if (!content.asJsonObject.has("message")) {
                                    return
                                }
                                if (!content.asJsonObject.get("message").isJsonNull) {
                                    AppLog.debug("ReadNotificationCall = " + content.asJsonObject.get("message").asString)
                                    showToast(activity, content.asJsonObject.get("message").asString)
                                }
                            }
                            1 -> {
                                if (markAs == 0) {
                                    showToast(activity, activity.getString(R.string.mark_unread))
                                }
                            }
                        }
                    }
                }

            }).send()
        }

        fun setFullScreen(activity: Activity) {
            // requestWindowFeature must run before the activity sets its content view, so this
            // call belongs early in onCreate.
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE)
            activity.window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        // Light status bar where supported, otherwise lay out behind the status bar
        fun setImmersiveMode(activity: Activity) {
            // Assigning systemUiVisibility replaces any flags set earlier rather than adding to
            // them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                activity.window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        }

        fun showErrorSnackbar(context: Context, rootView: View, message: String) {
            val snack = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG)
            val view = snack.view
            // The message TextView is looked up by id so its colour and line limit can be changed.
            // maxLines 3 lets longer messages wrap instead of being cut at the default limit.
            val tv = view.findViewById<TextView>(R.id.snackbar_text)
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.snack_error))
            tv.setTextColor(ContextCompat.getColor(context, android.R.color.white))
            tv.maxLines = 3
            snack.show()
        }

        fun showSuccessSnackbar(context: Context, rootView: View, message: String) {
            val snack = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG)
            val view = snack.view
            val tv = view.findViewById<TextView>(R.id.snackbar_text)
            // Identical to showErrorSnackbar except for the background colour.
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.snack_success))
            tv.setTextColor(ContextCompat.getColor(context, android.R.color.white))
            tv.maxLines = 3
            snack.show()
        }

        fun logIntentExtras(activity: Activity) {
            // Logs each extra, then always logs the "title" and "description" string extras, which
            // print null when absent.
            if (activity.intent.extras != null) {
                for (key in activity.intent.extras!!.keySet()) {
                    AppLog.debug("Key: " + key + " Value: " + activity.intent.extras!![key])
                }
            }
            AppLog.debug("Key: " + activity.intent.getStringExtra("title") + " Value: " + activity.intent.getStringExtra("description"))
        }

        /**
         * Defaults to LENGTH_LONG; callers may pass Toast.LENGTH_SHORT.
         */
        fun showToast(context: Context, message: String, duration: Int = Toast.LENGTH_LONG) {
            Toast.makeText(context, message, duration).show()
        }

        fun resetBottomNavigation(bottomNavigationView: BottomNavigationView) {
            // Making the group non-exclusive lets every item be unchecked. Restoring exclusivity
            // afterwards leaves no item selected, which an exclusive group would otherwise
            // prevent.
            bottomNavigationView.menu.setGroupCheckable(0, true, false)
            for (i in 0 until bottomNavigationView.menu.size()) {
                bottomNavigationView.menu.getItem(i).isChecked = false
            }
            bottomNavigationView.menu.setGroupCheckable(0, true, true)
        }
    }
}
