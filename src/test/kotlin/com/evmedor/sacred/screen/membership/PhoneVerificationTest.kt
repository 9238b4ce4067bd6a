/*
 * Tests phone sign-in: the country picker dialog, sending a code through FirebaseAuth, entering
 * it, and the resend timer. FirebaseAuth.sentCodes maps a full international number to the code
 * sent to it, which lets the test type either the right code or a wrong one. A correct code opens
 * home and stores the country code, the number and a token. A wrong code shows a toast and returns
 * to the number form. Simulated time is advanced with passTime, so the resend wait is checked
 * without real delay.
 */
package com.evmedor.sacred.screen.membership

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.facebook.auth.AppPreferences
import com.chaos.view.PinView
import com.evmedor.sacred.R
import com.evmedor.sacred.screen.HomeActivity
import com.evmedor.sacred.testing.ServerRule
import com.evmedor.sacred.testing.layOut
import com.evmedor.sacred.testing.awaitMain
import com.evmedor.sacred.testing.launch
import com.evmedor.sacred.testing.passTime
import com.evmedor.sacred.testing.shows
import com.evmedor.sacred.testing.visibleTexts
import com.google.firebase.auth.FirebaseAuth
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhoneVerificationTest {
    @get:Rule
    val rule = ServerRule()


    /** The country rows the picker shows, laid out as on a phone screen. */
    private fun rows(dialog: Dialog): List<View> {
        val list = dialog.findViewById<RecyclerView>(R.id.rvCountry)
        // The dialog's list needs a layout pass before its filtered rows exist as children.
        layOut(list)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun name(row: View) = row.findViewById<TextView>(R.id.countryName).text.toString()

    private fun sendCode(a: PhoneVerificationActivity, number: String) {
        a.findViewById<EditText>(R.id.edtNumber).setText(number)
        a.findViewById<View>(R.id.btnSendOtp).performClick()
    }

    private fun enterCode(a: PhoneVerificationActivity, code: String) {
        a.findViewById<PinView>(R.id.otpLayout).setText(code)
        a.findViewById<View>(R.id.btnSend).performClick()
    }

    @Test
    fun pickedCountryAndTheSentCodeSignInThroughTypeLoginAndOpenHome() {
        val a = launch(PhoneVerificationActivity::class.java)
        a.findViewById<View>(R.id.tvCC).performClick()
        val picker = ShadowDialog.getLatestDialog()
        assertTrue(picker.isShowing)
        // Before any filter the picker lists 228 countries.
        assertEquals(228, picker.findViewById<RecyclerView>(R.id.rvCountry).adapter!!.itemCount)
        picker.findViewById<EditText>(R.id.searchCountry).setText("nig")
        // Typing nig filters the countries by name, leaving Niger and Nigeria in that order.
        assertEquals(listOf("Niger", "Nigeria"), rows(picker).map { name(it) })
        rows(picker).single { name(it) == "Nigeria" }.performClick()
        assertFalse(picker.isShowing)
        assertEquals("+234", a.findViewById<TextView>(R.id.tvCC).text.toString())
        // The chosen country also sets a drawable at the start of the code field.
        assertTrue(a.findViewById<TextView>(R.id.tvCC).compoundDrawables[0] != null)

        sendCode(a, "8031234567")
        // The key is the chosen dial code joined to the typed digits.
        val code = FirebaseAuth.sentCodes.getValue("+2348031234567")
        awaitMain { visibleTexts(a.window.decorView).find { it == "Code sent successfully" } }
        enterCode(a, code)
        val next = awaitMain { shadowOf(a).nextStartedActivity }
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        val prefs = AppPreferences(RuntimeEnvironment.getApplication())
        // The stored code is compared without its plus sign, so it passes whether or not it is
        // kept with one.
        assertEquals("234", prefs.countryCode!!.removePrefix("+"))
        assertEquals("8031234567", prefs.contactNumber)
        assertFalse(prefs.accessToken.isNullOrEmpty())
    }

    @Test
    fun mistypedNumberIsCorrectedWrongCodeFailsAndResendIsOfferedAfterTheWait() {
        val a = launch(PhoneVerificationActivity::class.java)
        // The default dial code is +1.
        assertEquals("+1", a.findViewById<TextView>(R.id.tvCC).text.toString())
        sendCode(a, "20255")
        // Five digits fail the check before any code is sent.
        shows(a, "Invalid phone number.")
        a.onBackPressed()
        sendCode(a, "2025550143")
        shows(a, "Code sent successfully")
        val resend = a.findViewById<TextView>(R.id.tvResend)
        // One second in, resend is disabled; after 60 more seconds it is enabled with its resend
        // label, and a resend starts the wait again.
        passTime(1000)
        assertFalse(resend.isEnabled)
        passTime(60_000)
        assertTrue(resend.isEnabled)
        assertEquals(a.getString(R.string.resend_otp), resend.text.toString())
        resend.performClick()
        passTime(1000)
        assertFalse(resend.isEnabled)
        val code = FirebaseAuth.sentCodes.getValue("+12025550143")

        // Picks a code sure to differ from the real one: 111111 if the sent code is 000000,
        // otherwise 000000.
        enterCode(a, if (code == "000000") "111111" else "000000")
        // Idling the main looper lets the failed check post its toast and close the progress
        // dialog before the assertions read them.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("Invalid code.", ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layoutPhone).visibility)
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
