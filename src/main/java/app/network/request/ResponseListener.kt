/*
 * Declares success and failure handlers taking JSON; failure defaults null.
 */
package app.network.request

import com.google.gson.JsonElement

interface ResponseListener {
    fun onSuccess(response: JsonElement)
    fun onFailed(response: JsonElement? = null)
}
