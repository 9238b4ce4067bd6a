// Stand-in for Google Sign-In: only the members this app calls; signs in nobody unless a test sets GoogleSignIn.nextAccount before the result is read (otherwise the result is cancelled, ApiException 12501).
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

object GoogleSignIn {

    /** The account the next sign-in result carries; read (and cleared) by getSignedInAccountFromIntent. */
    @JvmStatic
    var nextAccount: GoogleSignInAccount? = null

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions): GoogleSignInClient =
        GoogleSignInClient(context, options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val account = nextAccount
        nextAccount = null
        return if (account != null) Task(account, null) else Task(null, ApiException(12501))
    }
}

class GoogleSignInClient internal constructor(private val context: Context, private val options: GoogleSignInOptions) {

    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage(context.packageName)

    /**
     * Clears nothing, since this stub keeps no signed-in account; the real call signs the user
     * out.
     */
    fun signOut(): Task<Void> = Task(null, null)
}

class GoogleSignInAccount(
    val id: String?,
    val email: String?,
    val givenName: String?,
    val familyName: String?,
    val photoUrl: android.net.Uri? = null
)

class GoogleSignInOptions private constructor(private val idTokenClientId: String?, private val emailRequested: Boolean) {

    class Builder(options: GoogleSignInOptions) {
        private var idTokenClientId = options.idTokenClientId
        private var emailRequested = options.emailRequested

        fun requestIdToken(serverClientId: String?): Builder {
            idTokenClientId = serverClientId
            return this
        }

        fun requestEmail(): Builder {
            emailRequested = true
            return this
        }

        fun build(): GoogleSignInOptions = GoogleSignInOptions(idTokenClientId, emailRequested)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
    }
}
