/*
 * Wraps Firebase Auth for several sign-in types picked by authType: setupAuth fills the shared
 * FirebaseAuth fields and, for "OTP", builds the phone callbacks. A phone sign-in runs from
 * sendVerificationCode through the Firebase callbacks into updateAuthState, whose numbered states
 * either start the credential sign-in or report to the CodeSentListener. Construct with an
 * Activity first, because most calls use activity!! or members that only setupAuth assigns. The
 * companion's FirebaseAuth fields are shared by every instance, so signOut works on whichever
 * helper set phoneAuth.
 */
package app.auth

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import com.evmedor.sacred.R
import com.facebook.CallbackManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import app.facebook.auth.AppLog
import java.util.concurrent.TimeUnit

/**
 * The no-argument constructor leaves activity and codeSentListener null and never calls setupAuth,
 * so it only suits calls that just log, as signOut uses it.
 */
class PhoneAuthHelper() {

    var emailAuth: FirebaseAuth? = null
    /**
     * Assigned only for "Google" and "ALL"; startGoogleSignIn throws
     * UninitializedPropertyAccessException for any other type.
     */
    lateinit var googleSignInClient: GoogleSignInClient
    var authType = "Email"
    /**
     * Set false when a verification completes or fails, and true after each send; it is carried
     * across recreation by saveState and restoreState.
     */
    private var verifyInProgress: Boolean = true
    /**
     * Empty until onCodeSent stores the id; state 2 forwards whatever is held then.
     */
    private var verificationId: String = ""
    private var resendToken: PhoneAuthProvider.ForceResendingToken? = null
    /**
     * Assigned only in the "OTP" branch; sendVerificationCode and resendCode pass it to Firebase
     * as the target of every phone result.
     */
    lateinit var phoneCallbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks
    private var activity: Activity? = null
    /**
     * Stays null with the two-argument constructor, so state changes are then only logged.
     */
    private var codeSentListener: CodeSentListener? = null

    companion object {
        /**
         * Held in the companion so the static signOut can reach the instance a helper created.
         */
        var phoneAuth: FirebaseAuth? = null
        var googleAuth: FirebaseAuth? = null
        var facebookAuth: FirebaseAuth? = null

        /**
         * Does nothing to auth if no helper has run the "OTP" setup; the state 1 call only logs,
         * so no listener hears about the sign-out.
         */
        fun signOut() {
            AppLog.log("FirebaseAuthHelper : ${phoneAuth?.currentUser}")
            phoneAuth?.signOut()
            PhoneAuthHelper().updateAuthState(1)
        }
    }

    constructor(activity: Activity, authType: String) : this() {
        this.activity = activity
        this.authType = authType
        setupAuth()
    }

    constructor(activity: Activity, authType: String, codeSentListener: CodeSentListener) : this() {
        this.activity = activity
        this.authType = authType
        this.codeSentListener = codeSentListener
        setupAuth()
    }

    /**
     * Re-running reassigns the fields for the current authType; the companion fields are
     * overwritten for every helper.
     */
    fun setupAuth() {
        AppLog.log("FirebaseAuthHelper : $authType")
        when (authType) {
            "Google" -> {
                // Requests an ID token for the web client id in resources plus the email address.
                val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(activity?.getString(R.string.defaultt_web_client_id))
                    .requestEmail()
                    .build()

                googleSignInClient = GoogleSignIn.getClient(activity!!,gso)
                // Only the "Google" and "Facebook" branches initialize FirebaseApp before getting
                // the instance.
                FirebaseApp.initializeApp(activity!!)
                googleAuth = FirebaseAuth.getInstance()

            }

            "Facebook" -> {
                FirebaseApp.initializeApp(activity!!)
                facebookAuth = FirebaseAuth.getInstance()
                CallbackManager.Factory.create()
            }

            "OTP" -> {
                phoneAuth = FirebaseAuth.getInstance()
                phoneCallbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    // Firebase can verify without the user typing a code; the credential goes to
                    // state 4, which signs in at once.
                    override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                        AppLog.log("Callback SMS : verification completed")
                        verifyInProgress = false
                        notifyAuthState(4, credential)
                    }

                    // Only invalid-number and quota errors show a Snackbar; any other
                    // FirebaseException reaches the listener through state 3 without a message.
                    override fun onVerificationFailed(e: FirebaseException) {
                        verifyInProgress = false
                        if (e is FirebaseAuthInvalidCredentialsException) {
                            Snackbar.make(activity?.findViewById(android.R.id.content)!!, "Invalid phone number.", Snackbar.LENGTH_SHORT).show()
                        } else if (e is FirebaseTooManyRequestsException) {
                            Snackbar.make(activity?.findViewById(android.R.id.content)!!, "Quota exceeded.", Snackbar.LENGTH_SHORT).show()
                        }
                        updateAuthState(3)
                        AppLog.log("FirebaseAuthHelper: ${e}")
                    }

                    // The parameter shadows the field, so the qualified this is what stores the id
                    // on the helper.
                    override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
                        this@PhoneAuthHelper.verificationId = verificationId
                        resendToken = token
                        updateAuthState(2)
                    }
                }
            }

            "ALL"->{
                val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(activity?.getString(R.string.defaultt_web_client_id))
                    .requestEmail()
                    .build()

                googleSignInClient = GoogleSignIn.getClient(activity!!,gso)
                googleAuth = FirebaseAuth.getInstance()
                facebookAuth = FirebaseAuth.getInstance()
                CallbackManager.Factory.create()
            }

            "Email"->{
                emailAuth = FirebaseAuth.getInstance()
            }

            else -> {
                // An unknown type leaves every auth field null and the lateinit fields unset.
                AppLog.log("Error in type : Check the type array.")
            }
        }
    }


    /**
     * Checks only for null or empty text, so "abc" passes; a badly formed number is rejected later
     * by Firebase through onVerificationFailed.
     */
    fun isPhoneNumberValid(phone: String?): Boolean {
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(activity, "Number empty", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    fun sendVerificationCode(phoneNumber: String) {
        // Sends again after a failed or completed verification, for example once a mistyped
        // number is corrected. Needs authType "OTP", because phoneCallbacks is only assigned there
        // and is otherwise uninitialized.
        if (!isPhoneNumberValid(phoneNumber))
            return

        // Returns immediately; the outcome arrives later through phoneCallbacks.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 60L, TimeUnit.SECONDS, activity!!, phoneCallbacks) // 60 = wait time in seconds
        verifyInProgress = true

    }

    fun startGoogleSignIn() {
        val signInIntent = googleSignInClient.signInIntent
        // request code for the Google sign-in result
        activity?.startActivityForResult(signInIntent, 9001)
    }

    fun signInWithPhoneCredential(credential: PhoneAuthCredential) {
        // If phoneAuth is null nothing runs and no state is reported; the listener is tied to the
        // activity's lifecycle.
        phoneAuth?.signInWithCredential(credential)
                ?.addOnCompleteListener(activity!!) { task ->
                    AppLog.log("SMS : sign-in task completed")
                    if (task.isSuccessful) {
                        val user = task.result?.user
                        updateAuthState(6, user)
                    } else {
                        // Only a wrong code shows a Toast; every failure still ends in state 5.
                        if (task.exception is FirebaseAuthInvalidCredentialsException) {
                            Toast.makeText(activity, "Invalid code.", Toast.LENGTH_LONG).show()
                            AppLog.log("OTP failed : ${task.exception}")
                        }
                        updateAuthState(5)
                    }
                }
    }

    /**
     * Passes a null user explicitly, so the default user lookup in updateAuthState is skipped.
     */
    private fun notifyAuthState(state: Int, credential: PhoneAuthCredential?) {
        updateAuthState(state, null, credential)
    }

    /**
     * The default user is read from phoneAuth each time a call omits it. Numbers other than 1 to 6
     * are ignored.
     */
    fun updateAuthState(state: Int, user: FirebaseUser? = phoneAuth?.currentUser, credential: PhoneAuthCredential? = null) {
        when (state) {
            1 -> {
                AppLog.log("FirebaseAuthHelper : STATE_INITIALIZED : 1")
            }
            2 -> {
                AppLog.log("FirebaseAuthHelper : STATE_CODE_SENT : 2")
                codeSentListener?.onCodeSent(verificationId, resendToken)
            }
            3 -> {
                AppLog.log("FirebaseAuthHelper : STATE_VERIFY_FAILED : 3")
                codeSentListener?.onVerifyFailed()
            }
            4 -> {
                AppLog.log("FirebaseAuthHelper : STATE_VERIFY_SUCCESS : 4")
                // State 4 needs a non-null credential, which only notifyAuthState supplies; its
                // sign-in then moves on to state 6 or 5.
                signInWithPhoneCredential(credential!!)
            }
            6 -> {
                AppLog.log("FirebaseAuthHelper : STATE_SIGNIN_SUCCESS : 6")
                // Reached from signInWithPhoneCredential or onPhoneUserChanged, neither of which
                // passes a credential, so the listener gets null there.
                codeSentListener?.onSignInSuccess(user, credential)
            }
            5 -> {
                AppLog.log("FirebaseAuthHelper : STATE_SIGNIN_FAILED : 5")
                codeSentListener?.onSignInFailed()
            }

        }
    }

    /**
     * Pass the token delivered through onCodeSent. The same "OTP" requirement as
     * sendVerificationCode applies.
     */
    fun resendCode(phoneNumber: String, token: PhoneAuthProvider.ForceResendingToken?) {
        // Unlike sendVerificationCode, it skips the empty check and leaves verifyInProgress
        // unchanged.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 60L, TimeUnit.SECONDS, activity!!, phoneCallbacks, token)
    }

    /**
     * A null verificationId does nothing and reports no state. An exception thrown while building
     * the credential or starting sign-in becomes state 3, while a failed sign-in task arrives
     * later as state 5.
     */
    fun verifyCode(verificationId: String?, code: String) {
        try {
            verificationId?.let {
                val credential = PhoneAuthProvider.getCredential(it, code)
                signInWithPhoneCredential(credential)
            }
        } catch (e: Exception) {
            updateAuthState(3)
        }

    }

    fun onGoogleUserChanged(currentUser: FirebaseUser?) {

    }

    fun onEmailUserChanged(currentUser: FirebaseUser?) {

    }

    fun onFacebookUserChanged(currentUser: FirebaseUser?) {

    }

    /**
     * A signed-in user is reported as state 6 with a null credential; otherwise state 1 only logs.
     */
    fun onPhoneUserChanged(currentUser: FirebaseUser?) {
        if (currentUser!=null)updateAuthState(6, currentUser)
        else updateAuthState(1)

    }

    /**
     * Each provider field may be null, in which case its hook receives a null user.
     */
    fun checkCurrentUser() {
        onGoogleUserChanged(googleAuth?.currentUser)
        onFacebookUserChanged(facebookAuth?.currentUser)
        onPhoneUserChanged(phoneAuth?.currentUser)
        onEmailUserChanged(emailAuth?.currentUser)
    }

    fun restoreState(savedInstanceState: Bundle?) {
        // A null bundle keeps the current flag; a bundle without the key sets it to false.
        savedInstanceState?.let { verifyInProgress = it.getBoolean("key_verify_in_progress") }
    }

    fun saveState(outState: Bundle) {
        outState.putBoolean("key_verify_in_progress", verifyInProgress)
    }

    /**
     * Receives states 2, 3, 6 and 5 in that method order: code sent, verification failed, sign-in
     * succeeded and sign-in failed.
     */
    interface CodeSentListener {
        fun onCodeSent(verificationId: String?, resendToken: PhoneAuthProvider.ForceResendingToken?)
        fun onVerifyFailed()
        fun onSignInSuccess(user: FirebaseUser?, credential: PhoneAuthCredential?)
        fun onSignInFailed()
    }

}
