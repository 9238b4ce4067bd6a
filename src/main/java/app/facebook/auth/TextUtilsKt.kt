/*
 * Top-level helpers that turn possibly null or blank strings into display-ready values, extract
 * URLs and relative times from text, and wrap common activity and TextView UI tasks. Most string
 * helpers share one pattern: null or blank input maps to a fixed fallback, and anything else is
 * trimmed. emptyIfNull is also used inside digitsToWords, relativeTime and toSafeId to get a
 * non-null, trimmed value before matching or parsing.
 */
package app.facebook.auth

import android.app.Activity
import android.text.Selection
import android.text.Spannable
import android.text.SpannableString
import android.text.format.DateUtils
import android.text.style.ClickableSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.evmedor.sacred.R
import com.google.android.material.snackbar.Snackbar
import org.jsoup.Jsoup
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.regex.Matcher
import java.util.regex.Pattern

fun normalizeUrl(input: String?): String {
    return when {
        input.isNullOrBlank() -> "https://www.homepage.example/"
        input!!.contains("https://") || input.contains("http://") -> input.trim()
        else -> "https://$input"
    }
}

/**
 * Input without a leading # becomes white. Exactly white, in any letter case, is swapped for
 * #212121, so "#ffffff" gives "#212121", while "#FF0000 " is only trimmed.
 */
fun sanitizeHexColor(input: String?): String {
    return when {
        input.isNullOrBlank() || !input!!.startsWith("#") -> "#FFFFFF"
        input.equals("#FFFFFF", ignoreCase = true) -> "#212121"
        else -> input.trim()
    }
}

/**
 * Only blank input is guarded. Integer.parseInt throws NumberFormatException for any other text
 * that is not a plain integer, including "12 " with a trailing space.
 */
fun parseIntOrZero(input: String?): Int {
    return when {
        input.isNullOrBlank() -> 0
        else -> Integer.parseInt(input!!)
    }
}

fun emailOrDefault(email: String?): String {
    return when {
        email.isNullOrBlank() -> "No email"
        else -> email!!.trim()
    }
}

fun nameOrAnonymous(input: String?): String {
    return when {
        input.isNullOrBlank() -> "Anonymous"
        else -> input!!.trim()
    }
}

fun stripHtml(html: String?): String {
    return when {
        else -> {
            Jsoup.parse(html).text()
        }
    }
}

/**
 * Both null and 0 are replaced by a random value from 6 to 9999 inclusive, so the result is never
 * 0.
 */
fun intOrRandom(input: Int?): Int {
    return when {
        input == null || input == 0 ->
            (6..9999).random()
        else -> input
    }
}

fun intOrZero(input: Int?): Int {
    return when {
        input == null -> 0
        else -> input
    }
}

fun displayNameOrDefault(input: String?): String {
    return when {
        input.isNullOrBlank() -> "User"
        else -> input!!.trim()
    }
}

/**
 * Any input containing "null" in any letter case is dropped, so "NULL" and "Annulled" both give
 * "".
 */
fun nullToEmpty(input: String?): String {
    return when {
        input.isNullOrBlank() || input!!.contains("null", ignoreCase = true) -> ""
        else -> input!!.trim()
    }
}

/**
 * The fallback is built from type and title: type "note" and title "Psalm" give "New note added
 * [Psalm]".
 */
fun newItemMessage(input: String?, type: String, title: String): String {
    return when {
        input.isNullOrBlank() -> "New $type added [$title]"
        else -> input!!.trim()
    }
}

fun emptyIfNull(tag: String?): String {
    return when {
        tag.isNullOrBlank() -> ""
        else -> tag!!.trim()
    }
}

/**
 * Same as emptyIfNull, but the fallback is the string "0".
 */
fun zeroIfNull(tag: String?): String {
    return when {
        tag.isNullOrBlank() -> "0"
        else -> tag!!.trim()
    }
}

fun extractUrls(text: String?): ArrayList<String> {
    when {
        text.isNullOrBlank() -> return arrayListOf()
        else -> {
            val containedUrls = ArrayList<String>()
            val urlRegex =
                "\\(?\\b(https?://|www[.]|ftp://)[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]"
            val pattern = Pattern.compile(urlRegex, Pattern.CASE_INSENSITIVE)
            val urlMatcher = pattern.matcher(text!!)

            while (urlMatcher.find()) {
                var url = urlMatcher.group()
                if (url.startsWith("(") && url.endsWith(")")) {
                    url = url.substring(1, url.length - 1)
                }
                containedUrls.add(url)
            }
            return containedUrls
        }
    }
}

/**
 * Example: "a1b2" becomes "aOnebOne". Input without digits comes back as emptyIfNull(dirty),
 * meaning trimmed, or "" for null.
 */
fun digitsToWords(dirty: String?): String {
    val clean: String
    val digit = "[\\d]"
    var pattern = Pattern.compile(digit)
    var m: Matcher = pattern.matcher(emptyIfNull(dirty))

    // Every digit is replaced by the word for the first digit found.
    if (m.find()) {
        when (m.group()) {
            "0" -> clean = m.replaceAll("Zero")
            "1" -> clean = m.replaceAll("One")
            "2" -> clean = m.replaceAll("Two")
            "3" -> clean = m.replaceAll("Three")
            "4" -> clean = m.replaceAll("Four")
            "5" -> clean = m.replaceAll("Five")
            "6" -> clean = m.replaceAll("Six")
            "7" -> clean = m.replaceAll("Seven")
            "8" -> clean = m.replaceAll("Eight")
            "9" -> clean = m.replaceAll("Nine")
            else -> clean = m.replaceAll("")
        }
        return clean
    }

    return emptyIfNull(dirty)
}

fun timeAgo(dateTime: String?): String? {
    var time: String? = null

    try {
        // Parsed in the default time zone and compared with the current time. A future time gives
        // a negative difference and therefore "Just now".
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val dateObj = format.parse(dateTime!!)
        val curDate = Date()
        val difference = curDate.time - dateObj.time

        val seconds = TimeUnit.MILLISECONDS.toSeconds(difference)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(difference)
        val hours = TimeUnit.MILLISECONDS.toHours(difference)
        val days = TimeUnit.MILLISECONDS.toDays(difference)

        if (seconds < 60) {
            time = "Just now"
        } else if (minutes < 60) {
            time = "$minutes Min ago"
        } else if (hours < 24) {
            time = "$hours Hours ago"
        } else if (days >= 7) {
            when {
                days > 360 -> time = (days / 360).toString() + " Years ago"
                days > 30 -> time = (days / 30).toString() + " Months ago"
                else -> time = (days / 7).toString() + " Week ago"
            }
        } else if (days < 7) {
            time = "$days Days ago"
        }

    } catch (e: ParseException) {
        e.printStackTrace()
        AppLog.debug("ConvTimeE", e.toString())
    }

    return time
}

/**
 * Unlike timeAgo, this reads the text as EST time and formats it through DateUtils at second
 * resolution. It returns "" for blank input or for any exception.
 */
fun relativeTime(dateTime: String?): String {
    var ret =
        when {
            dateTime.isNullOrBlank() -> ""
            else -> try {
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                sdf.isLenient = true
                sdf.timeZone = TimeZone.getTimeZone("EST")
                val timeInMilliseconds = sdf.parse(emptyIfNull(dateTime))!!.time
                val now = Calendar.getInstance()
                DateUtils.getRelativeTimeSpanString(
                    timeInMilliseconds,
                    now.timeInMillis, DateUtils.SECOND_IN_MILLIS
                )
                    .toString().let {
                        when {
                            // Any span string starting with "0" is shown as "Just now".
                            it.startsWith("0") -> "Just now"
                            else -> it
                        }
                    }
            } catch (e: Exception) {
                ""
            }
        }
    return ret
}

fun AppCompatActivity.hideKeyboard() {
    // Takes the window token from the root view, so the caller does not have to pass in the
    // focused field.
    val view = this.window.decorView.rootView
    val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager

    imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
}

/**
 * Each pair's text is located by its first case-sensitive occurrence in the current text. Spans go
 * onto a copy, which replaces the text only after all spans are added.
 */
fun TextView.makeLinks(linkTextsWithHandlers: ArrayList<Pair<String, View.OnClickListener>>) {
    val sp = SpannableString(this.text)

    linkTextsWithHandlers.forEachIndexed { index, linkTextWithHandler ->
        val clickable = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val tv = widget as TextView
                // Collapses the selection to 0 so the tapped link is not left highlighted, then
                // forwards the click to the pair's listener.
                Selection.setSelection((tv.text as Spannable), 0)
                tv.invalidate()
                linkTextWithHandler.second.onClick(widget)
            }
        }

        val startIndexOfLink = this.text.toString().indexOf(linkTextWithHandler.first, 0, false)
        sp.setSpan(
            clickable, startIndexOfLink, startIndexOfLink + linkTextWithHandler.first.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
    this.movementMethod = android.text.method.LinkMovementMethod.getInstance() // without LinkMovementMethod, link can not click
    this.setText(sp, TextView.BufferType.SPANNABLE)
}

/**
 * After trimming, every character outside A-Z, a-z and 0-9 becomes "_". So " a-b c " gives
 * "a_b_c", and null gives "".
 */
fun toSafeId(value: String?): String {
    var replaced = value
    val yourRegex = "[^A-Za-z0-9]"
    val pattern = Pattern.compile(yourRegex)
    val matcher = pattern.matcher(emptyIfNull(value))

    if (matcher.find()) {
        replaced = matcher.replaceAll("_")
    }

    return emptyIfNull(replaced)
}

/**
 * Shows a snackbar on the content view with the error background and white text wrapped to at most
 * three lines.
 */
fun AppCompatActivity.showError(message: String, duration: Int = Snackbar.LENGTH_LONG): Unit {
    when {

        this.window.decorView.rootView != null -> {
            Snackbar.make(this.findViewById(android.R.id.content), message, duration)
                .apply {
                    view.setBackgroundColor(
                        ContextCompat.getColor(
                            this@showError,
                            R.color.snack_error
                        )
                    )
                    view.findViewById<TextView>(com.evmedor.sacred.R.id.snackbar_text).apply {
                        setTextColor(
                            ContextCompat.getColor(
                                this@showError,
                                android.R.color.white
                            )
                        )
                        maxLines = 3
                    }
                    show()
                }
        }

    }
}

/**
 * Shows a toast with this activity as the context, short by default.
 */
fun AppCompatActivity.toast(message: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, duration).show()
}
