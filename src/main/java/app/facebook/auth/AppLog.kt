/*
 * Routes every log call to android.util.Log: log, debug and the tag-forwarding forms end in Log.d,
 * while info, warn and error use Log.i, Log.w and Log.e. Forms without a tag use TAG, and the
 * top-level log and String.makeLog forward to AppLog.log.
 */
package app.facebook.auth

import android.util.Log

/**
 * The app's log. Every form the code calls writes one line to Logcat under the given tag, or TAG.
 */
object AppLog {
    const val TAG = "ChasingSacred"

    fun log(message: String) = log(TAG, message)

    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun logWithTag(tag: String, message: String) = log(tag, message)

    fun logTagged(tag: String, message: String) = log(tag, message)

    fun debug(message: String) = log(message)

    fun debug(tag: String, message: String) = log(tag, message)

    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun error(message: String) = error(TAG, message)

    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }
}

fun log(message: String) = AppLog.log(message)

fun String.makeLog() = AppLog.log(this)
