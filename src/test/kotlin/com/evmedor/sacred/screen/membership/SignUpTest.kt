/*
 * Robolectric tests of the registration screen, run against the local API server that ServerRule
 * starts fresh for each test. Each test launches RegisterActivity, then fill types into all five
 * fields and presses sign-up in one step. The test then checks the activity started next, the
 * errors on the TextInputLayouts, what AppPreferences now holds, or what the server recorded.
 * Replies reach the app through the main looper, so any check on a request's outcome waits in
 * awaitMain. A check that nothing was sent runs the looper first.
 */
package com.evmedor.sacred.screen.membership

import android.app.Activity
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.facebook.auth.AppPreferences
import com.evmedor.sacred.R
import com.evmedor.sacred.screen.HomeActivity
import com.evmedor.sacred.screen.WebViewActivity
import com.evmedor.sacred.testing.ServerRule
import com.evmedor.sacred.testing.answer
import com.evmedor.sacred.testing.awaitMain
import com.evmedor.sacred.testing.call
import com.evmedor.sacred.testing.launch
import com.evmedor.sacred.testing.shows
import app.network.request.LoginRequest
import app.network.request.SignUpRequest
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignUpTest {
    @get:Rule
    val rule = ServerRule()


    /**
     * Because this is a getter, every read builds a new AppPreferences on the application context.
     */
    private val prefs get() = AppPreferences(RuntimeEnvironment.getApplication())

    /**
     * Every field is overwritten on each call, so one activity can take several submissions in a
     * row. Each submission is judged only on the values given here.
     */
    private fun fill(a: Activity, first: String, last: String, email: String, password: String, confirm: String) {
        a.findViewById<EditText>(R.id.edtSignUpFirstName).setText(first)
        a.findViewById<EditText>(R.id.edtSignUpLastName).setText(last)
        a.findViewById<EditText>(R.id.edtSignUpEmail).setText(email)
        a.findViewById<EditText>(R.id.edtSignUpPassword).setText(password)
        a.findViewById<EditText>(R.id.edtSignUpConfirmPassword).setText(confirm)
        a.findViewById<View>(R.id.btnSignUp).performClick()
    }

    /**
     * Gives null when the layout shows no error. Otherwise it gives the plain string, so it can be
     * compared with getString.
     */
    private fun error(a: Activity, id: Int) = a.findViewById<TextInputLayout>(id).error?.toString()

    @Test
    fun goodFormCreatesTheAccountAndOpensHomeWithTheUsersDetails() {
        val register = launch(RegisterActivity::class.java)
        // Trailing spaces a keyboard leaves are not sent: the password is the one confirmed.
        fill(register, "Ruth ", "Moab", "ruth@example.org", "gleaning1 ", "gleaning1")
        // Home starts only after the sign-up reply has come back through the main looper, so the
        // next started activity is polled for rather than read once.
        val next = awaitMain { shadowOf(register).nextStartedActivity }
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        // The registration screen finishes itself when it opens Home.
        assertTrue(register.isFinishing)
        // "Ruth " was typed with a trailing space, yet the stored first name has none.
        assertEquals("Ruth", prefs.firstName)
        assertEquals("Moab", prefs.lastName)
        assertEquals("ruth@example.org", prefs.email)
        assertFalse(prefs.accessToken.isNullOrEmpty())
        // The server's outbox is keyed by e-mail address, so this key shows that a verification
        // token was issued for the new account.
        assertTrue(rule.server.outbox.containsKey("ruth@example.org"))
        // A fresh login with the trimmed "gleaning1" must get status 2. That ties the stored
        // password to the confirmed one, not to the "gleaning1 " that was typed.
        assertEquals(2, call { LoginRequest(RuntimeEnvironment.getApplication(), "ruth@example.org", "gleaning1", it).fetch() }.status)
    }

    @Test
    fun signUpAnsweredWithANullContentStillOpensHome() {
        // From here on, every request is answered by answerAll's bare server with status 1 and a
        // null content. The app must open Home without reading any content.
        rule.answerAll("{\"status\":1,\"message\":\"Registered\",\"content\":null}")
        val register = launch(RegisterActivity::class.java)
        fill(register, "Ruth", "Moab", "ruth@example.org", "gleaning1", "gleaning1")
        assertEquals(HomeActivity::class.java.name, awaitMain { shadowOf(register).nextStartedActivity }.component!!.className)
    }

    @Test
    fun formChecksShowTheirErrorsAndSendNothing() {
        val a = launch(RegisterActivity::class.java)
        // A first name of one blank counts as missing, so the required check sees the trimmed
        // text.
        fill(a, " ", "Moab", "ruth@example.org", "gleaning1", "gleaning1")
        assertEquals(a.getString(R.string.err_fname_is_required), error(a, R.id.tilSignUpFirstName))
        fill(a, "Ruth", "", "ruth@example.org", "gleaning1", "gleaning1")
        assertEquals(a.getString(R.string.err_lname_is_required), error(a, R.id.tilSignUpLastName))
        // The earlier first-name error is gone after the next submission, so errors are reset each
        // time the button is pressed.
        assertNull(error(a, R.id.tilSignUpFirstName))
        // A digit makes a name invalid rather than missing.
        fill(a, "Ruth2", "Moab", "ruth@example.org", "gleaning1", "gleaning1")
        assertEquals(a.getString(R.string.err_fname_invalid), error(a, R.id.tilSignUpFirstName))
        // The hyphen and exclamation mark make this last name invalid.
        fill(a, "Ruth", "Mo-ab!", "ruth@example.org", "gleaning1", "gleaning1")
        assertEquals(a.getString(R.string.err_lname_invalid), error(a, R.id.tilSignUpLastName))
        // A single letter passes the required and character checks but fails the length rule.
        fill(a, "R", "Moab", "ruth@example.org", "gleaning1", "gleaning1")
        assertEquals(a.getString(R.string.err_name_length), error(a, R.id.tilSignUpFirstName))
        // An address with no dot in its domain is rejected.
        fill(a, "Ruth", "Moab", "ruth@example", "gleaning1", "gleaning1")
        assertEquals(a.getString(R.string.err_invalid_email), error(a, R.id.tilSignUpEmail))
        // A six-character password is rejected for length before the passwords are compared.
        fill(a, "Ruth", "Moab", "ruth@example.org", "short1", "short1")
        assertEquals(a.getString(R.string.err_password_min_length), error(a, R.id.tilSignUpPassword))
        fill(a, "Ruth", "Moab", "ruth@example.org", "gleaning1", "gleaning2")
        assertEquals(a.getString(R.string.err_password_mismatch), error(a, R.id.tilSignUpConfirmPassword))
        // A mismatch also empties the confirm field.
        assertEquals("", a.findViewById<EditText>(R.id.edtSignUpConfirmPassword).text.toString())
        // Pending main-looper work runs first, so the checks below are made after anything the
        // submissions queued.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(rule.server.outbox.isEmpty())
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun takenEmailShowsTheServersMessage() {
        val app = RuntimeEnvironment.getApplication()
        // The server gets Naomi's account directly through a SignUpRequest, without going through
        // the form.
        call { SignUpRequest(app, "Naomi", "Moab", "naomi@example.org", "bethlehem1", it).send() }
        val a = launch(RegisterActivity::class.java)
        // The seeded address is typed in capitals and must still count as taken.
        fill(a, "Ruth", "Moab", "NAOMI@example.org", "gleaning1", "gleaning1")
        // shows keeps running the looper until a visible view carries exactly the server's
        // message.
        shows(a, "This email is already registered")
        // After the refusal the password field is emptied and the screen stays open.
        assertEquals("", a.findViewById<EditText>(R.id.edtSignUpPassword).text.toString())
        assertFalse(a.isFinishing)
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun termsPrivacyAndLoginLinksOpenTheirScreens() {
        val a = launch(RegisterActivity::class.java)
        // click looks up the first place where word appears in the view's spanned text. It calls
        // the one ClickableSpan that covers that character, as a tap on the word would. single()
        // fails the test if no span, or more than one, covers it.
        fun click(id: Int, word: String) {
            val text = a.findViewById<TextView>(id).text as Spanned
            val at = text.toString().indexOf(word)
            text.getSpans(at, at + 1, ClickableSpan::class.java).single().onClick(a.findViewById(id))
        }
        click(R.id.tvTermsPolicy, "Terms")
        // Each read of nextStartedActivity removes the oldest recorded intent, so each link's
        // intent is checked in the order the links were clicked.
        var next = shadowOf(a).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, next.component!!.className)
        // The two WebView intents are told apart only by which extra key they carry.
        assertTrue(next.hasExtra("terms"))
        click(R.id.tvTermsPolicy, "Privacy Policy")
        next = shadowOf(a).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, next.component!!.className)
        assertTrue(next.hasExtra("privacyPolicy"))
        click(R.id.tvHaveAnAccount, "Login")
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Following the login link finishes the registration screen.
        assertTrue(a.isFinishing)
    }

    @Test
    fun googleAccountSignsUpThroughSocialLoginAndCancelledFacebookStays() {
        val a = launch(RegisterActivity::class.java)
        // No Facebook account is set for the sign-in, so the login that answer hands back is
        // cancelled and the screen must stay put.
        a.findViewById<View>(R.id.btnSignUpFb).performClick()
        answer(a)
        assertFalse(a.isFinishing)
        assertNull(shadowOf(a).nextStartedActivity)

        // This sets the account the next Google sign-in returns, with an id, e-mail and names. The
        // app then registers that account with the server before opening Home.
        GoogleSignIn.nextAccount = GoogleSignInAccount("g-77", "boaz@example.org", "Boaz", "Ephrath")
        a.findViewById<View>(R.id.btnSignUpGoogle).performClick()
        answer(a)
        val next = awaitMain { shadowOf(a).nextStartedActivity }
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        assertEquals("Boaz", prefs.firstName)
        assertEquals("boaz@example.org", prefs.email)
        // The user id comes from the server's reply, so a non-empty value shows the social sign-up
        // reached the server.
        assertFalse(prefs.userId.isNullOrEmpty())
    }
}
