package app.network.request

import com.google.gson.JsonElement as j_2

/**
 * onFailed may be called without a response, since it defaults to null.
 */
interface ResponseListener {
    fun onSuccess(response: j_2)
    fun onFailed(response: j_2? = null)
}
