/*
 * Covers sign-in and account recovery against the ServerRule test server: email login, form
 * checks, email verification with a mailed token, password reset, replies with null content, and
 * social sign-in. Accounts are made with the app's own request classes and, when asked, verified
 * with the token the server keeps in its outbox. Preferences are then reset, so each screen starts
 * signed out. Server-side results are checked through LoginRequest's status as well as on screen.
 * Tokens are read from the outbox at the moment they are needed, since a resend replaces the
 * stored value.
 */
package com.evmedor.sacred.screen.membership

import android.app.Activity
import android.view.View
import android.widget.EditText
import app.facebook.auth.AppPreferences
import app.network.request.EmailTokenVerify
import app.network.request.LoginRequest
import app.network.request.SignUpRequest
import com.evmedor.sacred.R
import com.evmedor.sacred.screen.HomeActivity
import com.evmedor.sacred.testing.ServerRule
import com.evmedor.sacred.testing.answer
import com.evmedor.sacred.testing.awaitMain
import com.evmedor.sacred.testing.call
import com.evmedor.sacred.testing.launch
import com.evmedor.sacred.testing.passTime
import com.evmedor.sacred.testing.startedFrom
import com.evmedor.sacred.testing.shows
import com.facebook.login.LoginManager
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val rule = ServerRule()


    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPreferences(app)

    /** An account made through the app's own requests; verified with the mailed token when asked. */
    private fun account(email: String, password: String, verified: Boolean) {
        call { SignUpRequest(app, "Hannah", "Ramah", email, password, it).send() }
        if (verified) call { EmailTokenVerify(app, email, rule.server.outbox.getValue(email), it).send() }
        // Resetting preferences after the setup requests leaves the app signed out, so the screen
        // under test starts from a clean login.
        AppPreferences(app).resetPreferences()
    }

    private fun login(a: Activity, email: String, password: String) {
        a.findViewById<EditText>(R.id.edtLoginEmail).setText(email)
        a.findViewById<EditText>(R.id.edtLoginPassword).setText(password)
        a.findViewById<View>(R.id.btnLogin).performClick()
    }

    /**
     * The status of a fresh login attempt, which the later checks expect as 1 for accepted
     * credentials and 0 for refused ones.
     */
    private fun status(email: String, password: String) = call { LoginRequest(app, email, password, it).fetch() }.status

    @Test
    fun rightPasswordOpensHome() {
        account("hannah@example.org", "shiloh123", verified = true)
        val a = launch(LoginActivity::class.java)
        // The trailing spaces a keyboard leaves are not sent.
        login(a, "hannah@example.org ", "shiloh123 ")
        val next = awaitMain { shadowOf(a).nextStartedActivity }
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        // Home replaces login, so the login screen must be finishing.
        assertTrue(a.isFinishing)
        assertEquals("Hannah", prefs.firstName)
        assertEquals("hannah@example.org", prefs.email)
        assertFalse(prefs.accessToken.isNullOrEmpty())
    }

    @Test
    fun formChecksAndWrongPasswordShowTheirMessages() {
        account("hannah@example.org", "shiloh123", verified = true)
        val a = launch(LoginActivity::class.java)
        // Each submit shows the first failing check: a malformed email first, then a password that
        // is too short, and the email error is cleared once the email is valid.
        login(a, "hannah@example", "shiloh123")
        assertEquals(a.getString(R.string.err_invalid_email), a.findViewById<TextInputLayout>(R.id.tilLoginEmail).error)
        login(a, "hannah@example.org", "shiloh")
        assertEquals(a.getString(R.string.err_password_min_length), a.findViewById<TextInputLayout>(R.id.tilLoginPassword).error)
        assertNull(a.findViewById<TextInputLayout>(R.id.tilLoginEmail).error)
        // A well-formed but wrong password reaches the server; the server's message is shown, the
        // password box is emptied and no screen opens.
        login(a, "hannah@example.org", "shiloh999")
        shows(a, "Invalid email or password")
        assertEquals("", a.findViewById<EditText>(R.id.edtLoginPassword).text.toString())
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun unverifiedAccountIsVerifiedWithTheMailedTokenAndOpensHome() {
        account("peninnah@example.org", "elkanah12", verified = false)
        val login = launch(LoginActivity::class.java)
        login(login, "peninnah@example.org", "elkanah12")
        shows(login, "Please verify your email address first")
        // The verification screen opens one second of simulated time after the message.
        passTime(1000)
        val verification = startedFrom(login)!!
        assertTrue(verification is VerificationActivity)

        // The resend replaces the token in the outbox, so the first token must now be refused.
        val first = rule.server.outbox.getValue("peninnah@example.org")
        verification.findViewById<View>(R.id.tvResendToken).performClick()
        shows(verification, "A new token was sent to peninnah@example.org")
        val token = rule.server.outbox.getValue("peninnah@example.org")
        assertNotEquals(first, token)

        verification.findViewById<EditText>(R.id.edtVerifyToken).setText(first)
        verification.findViewById<View>(R.id.btnVerify).performClick()
        shows(verification, "Invalid token")

        verification.findViewById<EditText>(R.id.edtVerifyToken).setText(token)
        verification.findViewById<View>(R.id.btnVerify).performClick()
        val next = awaitMain { shadowOf(verification).nextStartedActivity }
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        assertFalse(prefs.accessToken.isNullOrEmpty())
        // Status 1 for the same credentials shows that the account is now verified on the server.
        assertEquals(1, status("peninnah@example.org", "elkanah12"))
    }

    @Test
    fun forgottenPasswordIsResetWithTheMailedToken() {
        account("eli@example.org", "oldpass12", verified = true)
        val forgot = launch(ForgotPasswordActivity::class.java)
        forgot.findViewById<EditText>(R.id.edtForgotEmail).setText("eli@example.org")
        forgot.findViewById<View>(R.id.btnSendResetLink).performClick()
        awaitMain { shadowOf(forgot).peekNextStartedActivity() }
        val recover = startedFrom(forgot)!!
        assertTrue(recover is RecoverPasswordActivity)
        assertEquals("eli@example.org", recover.findViewById<EditText>(R.id.edtRecoverEmail).text.toString())

        // The new password has a trailing space and its confirmation does not; they still match,
        // and login then works with the trimmed password.
        fun reset(token: String) {
            recover.findViewById<EditText>(R.id.edtToken).setText(token)
            recover.findViewById<EditText>(R.id.edtNewPassword).setText("newpass12 ")
            recover.findViewById<EditText>(R.id.edtConfirmNewPassword).setText("newpass12")
            recover.findViewById<View>(R.id.btnSetNewPassword).performClick()
        }
        // A wrong token is refused, and the new-password box is cleared.
        reset("000000x")
        shows(recover, "Invalid token")
        assertEquals("", recover.findViewById<EditText>(R.id.edtNewPassword).text.toString())

        reset(rule.server.outbox.getValue("eli@example.org"))
        val next = awaitMain { shadowOf(recover).nextStartedActivity }
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertEquals("eli@example.org", next.getStringExtra("email"))
        // The new password is accepted and the old one refused.
        assertEquals(1, status("eli@example.org", "newpass12"))
        assertEquals(0, status("eli@example.org", "oldpass12"))
    }

    @Test
    fun signInAnsweredWithANullContentStillOpensHome() {
        // Every request is now answered with status 1 and a null content, so both login and
        // verification must reach home without any content.
        rule.answerAll("{\"status\":1,\"message\":\"Welcome\",\"content\":null}")
        val login = launch(LoginActivity::class.java)
        login(login, "hannah@example.org", "shiloh123")
        assertEquals(HomeActivity::class.java.name, awaitMain { shadowOf(login).nextStartedActivity }.component!!.className)
        // The verification screen gets a stored email before it is launched.
        prefs.email = "hannah@example.org"
        val verification = launch(VerificationActivity::class.java)
        verification.findViewById<EditText>(R.id.edtVerifyToken).setText("123456")
        verification.findViewById<View>(R.id.btnVerify).performClick()
        assertEquals(HomeActivity::class.java.name, awaitMain { shadowOf(verification).nextStartedActivity }.component!!.className)
    }

    @Test
    fun forgotPasswordForAnUnknownEmailShowsTheServersMessage() {
        val forgot = launch(ForgotPasswordActivity::class.java)
        forgot.findViewById<EditText>(R.id.edtForgotEmail).setText("nobody@example.org")
        forgot.findViewById<View>(R.id.btnSendResetLink).performClick()
        shows(forgot, "No account uses this email")
        assertNull(shadowOf(forgot).nextStartedActivity)
    }

    @Test
    fun facebookAccountSignsInThroughSocialLoginAndCancelledGoogleStays() {
        val a = launch(LoginActivity::class.java)
        // No account has been prepared for Google, so its result leaves the screen open and starts
        // nothing.
        a.findViewById<View>(R.id.btnLoginGoogle).performClick()
        answer(a)
        assertFalse(a.isFinishing)
        assertNull(shadowOf(a).nextStartedActivity)

        // The account set here is what the Facebook flow returns on the next click; its name and
        // email must end up in preferences, together with a user id.
        LoginManager.nextAccount = LoginManager.Account("fb-31", "samuel@example.org", "Samuel", "Ramah")
        a.findViewById<View>(R.id.btnLoginFb).performClick()
        answer(a)
        val next = awaitMain { shadowOf(a).nextStartedActivity }
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        assertEquals("Samuel", prefs.firstName)
        assertEquals("samuel@example.org", prefs.email)
        assertFalse(prefs.userId.isNullOrEmpty())
    }
}
