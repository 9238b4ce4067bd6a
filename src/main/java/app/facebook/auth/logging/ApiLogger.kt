/*
 * Writes request parameters to the app log, with name as the tag and the map's toString as the
 * message; logRequest forwards to log.
 */
package app.facebook.auth.logging

import android.content.Context
import app.facebook.auth.AppLog

/** Logs what a request sends, one line per call. */
object ApiLogger {
    fun log(params: Map<out String?, String?>, name: String) = AppLog.log(name, params.toString())

    fun logRequest(params: Map<out String?, String?>, name: String) = log(params, name)

    fun log(context: Context) = AppLog.log("Request from ${context.javaClass.simpleName}")
}
