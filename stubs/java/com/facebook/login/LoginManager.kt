// Stand-in for Facebook Login: only the members this app calls; signs in nobody unless a test sets LoginManager.nextAccount before the login result comes back through CallbackManager.onActivityResult.
package com.facebook.login

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback

class LoginManager private constructor() {

    /** A Facebook user a test lets sign in; null fields are left out of the /me answer. */
    class Account(val id: String, val email: String?, val firstName: String?, val lastName: String?)

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        activity.startActivityForResult(loginIntent(activity.packageName, permissions), LOGIN_REQUEST_CODE)
    }

    fun logInWithReadPermissions(fragment: Fragment, permissions: Collection<String>) {
        fragment.startActivityForResult(loginIntent(fragment.requireContext().packageName, permissions), LOGIN_REQUEST_CODE)
    }

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        callbackManager.loginCallback = callback
    }

    /**
     * Does nothing in this stub, while Facebook's LoginManager.logOut clears the current access
     * token and profile.
     */
    fun logOut() {}

    internal fun deliverResult(callback: FacebookCallback<LoginResult>) {
        val account = nextAccount
        nextAccount = null
        if (account == null) {
            callback.onCancel()
            return
        }
        callback.onSuccess(LoginResult(AccessToken(account)))
    }

    private fun loginIntent(packageName: String, permissions: Collection<String>): Intent =
        Intent("com.facebook.LOGIN").setPackage(packageName)
            .putExtra("permissions", ArrayList(permissions))

    companion object {
        /** The request code the login activity result comes back with. */
        const val LOGIN_REQUEST_CODE = 64206

        private val instance = LoginManager()

        /** The account the next login result signs in; read (and cleared) when the result arrives. */
        @JvmStatic
        var nextAccount: Account? = null

        @JvmStatic
        fun getInstance(): LoginManager = instance
    }
}

/**
 * Holds only the token; Facebook's LoginResult also carries the granted and denied permission
 * sets.
 */
class LoginResult(val accessToken: AccessToken)
