// Stand-in for the Facebook SDK: only the members this app calls; the login callback, its error type and the access token it hands over.
package com.facebook

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}

open class FacebookException(message: String?) : RuntimeException(message)

/**
 * Holds an account, not Facebook's token string.
 */
class AccessToken internal constructor(internal val account: com.facebook.login.LoginManager.Account)
