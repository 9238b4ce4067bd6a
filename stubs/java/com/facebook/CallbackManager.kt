// Stand-in for the Facebook SDK: only the members this app calls; hands the login activity result to the callback LoginManager registered (success only when a test set LoginManager.nextAccount, else cancel).
package com.facebook

import android.content.Intent
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

class CallbackManager private constructor() {

    internal var loginCallback: FacebookCallback<LoginResult>? = null

    /** True when the result was the login's and a callback took it. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Ignores resultCode and data, unlike Facebook's, which reads the login outcome from them.
        if (requestCode != LoginManager.LOGIN_REQUEST_CODE) return false
        val callback = loginCallback ?: return false
        LoginManager.getInstance().deliverResult(callback)
        return true
    }

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = CallbackManager()
    }
}
