/*
 * Callback pair reporting a request's outcome with a numeric type and optional JSON.
 */
package app.network.request

import com.google.gson.JsonElement

interface CommentCallback {
    fun onSuccess(type: Int, jsonNode: JsonElement?)
    fun onFailed(type: Int, jsonNode: JsonElement? = null)
}
