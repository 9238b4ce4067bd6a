// Stand-in for the Facebook SDK: only the members this app calls; a /me request answers, from the signed-in test account, with the fields named in parameters["fields"].
package com.facebook

import android.os.Bundle
import org.json.JSONObject

class GraphRequest private constructor(private val accessToken: AccessToken?, private val callback: GraphJSONObjectCallback?) {

    var parameters: Bundle = Bundle()

    fun interface GraphJSONObjectCallback {
        fun onCompleted(obj: JSONObject, response: GraphResponse?)
    }

    /** Answers at once, on the calling thread. */
    fun executeAsync() {
        // A null token returns without calling back. Facebook's request still calls back, with an
        // error response.
        val account = accessToken?.account ?: return
        val all = mapOf(
            "id" to account.id,
            "email" to account.email,
            "first_name" to account.firstName,
            "last_name" to account.lastName,
            "name" to listOfNotNull(account.firstName, account.lastName).joinToString(" ")
        )
        val fields = parameters.getString("fields")?.split(",")?.map { it.trim() } ?: listOf("id", "name")
        val json = JSONObject()
        for (field in fields) {
            all[field]?.let { json.put(field, it) }
        }
        callback?.onCompleted(json, GraphResponse())
    }

    companion object {
        @JvmStatic
        fun newMeRequest(accessToken: AccessToken?, callback: GraphJSONObjectCallback?): GraphRequest =
            GraphRequest(accessToken, callback)
    }
}

class GraphResponse internal constructor()
