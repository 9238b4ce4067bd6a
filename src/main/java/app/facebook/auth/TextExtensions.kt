/*
 * Adds receiver-style wrappers over the same-named top-level functions, plus two helpers for text
 * input. Each wrapper passes its receiver, possibly null, straight to the plain function, so null
 * handling is whatever that function does. firstNameOrAnonymous calls nameOrAnonymous.
 */
package app.facebook.auth

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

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

fun String?.parseIntOrZero(): Int = parseIntOrZero(this)

/** Focuses the field with the cursor after its text. */
fun EditText.focusAndSelectEnd() {
    // Focus comes first so the selection applies to the focused field; setSelection(text.length)
    // puts the cursor after the last character.
    requestFocus()
    setSelection(text.length)
}

fun showKeyboard(context: Context, view: View) {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // SHOW_IMPLICIT asks for the keyboard without forcing it; the view should already hold focus,
    // for example after focusAndSelectEnd.
    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}
