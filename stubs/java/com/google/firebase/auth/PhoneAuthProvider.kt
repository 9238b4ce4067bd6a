// Stand-in for Firebase Auth: only the members this app calls; "sending" a code records it in FirebaseAuth.sentCodes and, as Firebase does, posts onCodeSent (or onVerificationFailed) to the main thread's looper; no SMS leaves the device.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseException
import java.util.Random
import java.util.UUID
import java.util.concurrent.TimeUnit

class PhoneAuthProvider private constructor() {

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    class ForceResendingToken internal constructor()

    fun verifyPhoneNumber(
        phoneNumber: String,
        timeout: Long,
        unit: TimeUnit,
        activity: Activity,
        callbacks: OnVerificationStateChangedCallbacks,
        forceResendingToken: ForceResendingToken? = null
    ) {
        // Numbers must be in E.164 form, as the real service requires.
        if (!phoneNumber.matches(Regex("\\+[0-9]{7,15}"))) {
            Handler(Looper.getMainLooper()).post {
                callbacks.onVerificationFailed(FirebaseAuthInvalidCredentialsException("The format of the phone number provided is incorrect."))
            }
            return
        }
        /**
         * The timeout and the resending token are ignored, so every call makes a fresh code and
         * verification id.
         */
        val code = String.format("%06d", random.nextInt(1_000_000))
        val verificationId = UUID.randomUUID().toString()
        FirebaseAuth.sentCodes[phoneNumber] = code
        FirebaseAuth.verifications[verificationId] = phoneNumber
        /**
         * Never calls onVerificationCompleted; Firebase does when the SMS is read automatically.
         */
        Handler(Looper.getMainLooper()).post { callbacks.onCodeSent(verificationId, ForceResendingToken()) }
    }

    companion object {
        private val instance = PhoneAuthProvider()
        private val random = Random()

        @JvmStatic
        fun getInstance(): PhoneAuthProvider = instance

        @JvmStatic
        fun getCredential(verificationId: String, code: String): PhoneAuthCredential =
            PhoneAuthCredential(verificationId, code)
    }
}

class PhoneAuthCredential internal constructor(internal val verificationId: String, internal val smsCode: String)
