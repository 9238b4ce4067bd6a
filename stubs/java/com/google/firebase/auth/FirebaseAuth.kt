// Stand-in for Firebase Auth: only the members this app calls; phone sign-in succeeds only with the code the stand-in "sent" (see sentCodes), nobody is signed in otherwise.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task

class FirebaseAuth private constructor() {

    /**
     * In memory only; Firebase persists it across restarts.
     */
    var currentUser: FirebaseUser? = null
        private set

    fun signOut() {
        currentUser = null
    }

    /**
     * Completes at once; Firebase's task finishes after a server round trip.
     */
    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val phone = verifications[credential.verificationId]
        if (phone == null || credential.smsCode != sentCodes[phone]) {
            return Task(null, FirebaseAuthInvalidCredentialsException("The verification code is invalid."))
        }
        val user = FirebaseUser(phone)
        currentUser = user
        return Task(AuthResult(user), null)
    }

    companion object {
        private val instance = FirebaseAuth()

        /** The last code "sent" to each phone number; a test reads the code from here. */
        val sentCodes = mutableMapOf<String, String>()

        /** verificationId -> phone number, filled by PhoneAuthProvider.verifyPhoneNumber. */
        internal val verifications = mutableMapOf<String, String>()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
