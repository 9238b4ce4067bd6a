package app.facebook.auth

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Receiver forms of the helpers in TextUtilsKt.kt, as the callers write them.
fun String?.emptyIfNull(): String = emptyIfNull(this)

fun String?.zeroIfNull(): String = zeroIfNull(this)

fun String?.nullToEmpty(): String = nullToEmpty(this)

fun String?.relativeTime(): String = relativeTime(this)

fun String?.timeAgo(): String? = timeAgo(this)

fun String?.extractUrls(): ArrayList<String> = extractUrls(this)

fun String?.newItemMessage(type: String, title: String): String = newItemMessage(this, type, title)

fun String?.sanitizeHexColor(): String = sanitizeHexColor(this)

fun String?.digitsToWords(): String = digitsToWords(this)

fun String?.nameOrAnonymous(): String = nameOrAnonymous(this)

fun String?.firstNameOrAnonymous(): String = nameOrAnonymous(this)

fun String?.displayNameOrDefault(): String = displayNameOrDefault(this)

fun String?.emailOrDefault(): String = emailOrDefault(this)

fun String?.toSafeId(): String = toSafeId(this)

fun Int?.intOrZero(): Int = intOrZero(this)

fun Int?.intOrRandom(): Int = intOrRandom(this)

/** A count held as text, such as "12"; anything that is not a whole number counts as 0. */
fun String?.checkDigit(): Int = emptyIfNull(this).toIntOrNull() ?: 0

/** Focuses the field with the cursor after its text. */
fun EditText.focusAndSelectEnd() {
    requestFocus()
    setSelection(text.length)
}

fun showKeyboard(context: Context, view: View) {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

/** The time in milliseconds as text in the given pattern, such as "yyyy-MM-dd". */
fun convertToTimedate(timeMillis: Long, pattern: String): String? =
    SimpleDateFormat(pattern, Locale.getDefault()).format(Date(timeMillis))
