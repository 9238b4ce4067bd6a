/*
 * Follows a phone sign-in for an account with no name. Home sends the user to the profile editor,
 * the editor refuses to close until a name is saved, and Home's drawer header then shows the saved
 * name. The session is written into AppPreferences by hand from the server's phone-login reply
 * before Home starts.
 */
package com.evmedor.sacred.screen

import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.facebook.auth.AppPreferences
import app.network.request.PhoneLogin
import com.evmedor.sacred.R
import com.evmedor.sacred.testing.ServerRule
import com.evmedor.sacred.testing.awaitMain
import com.evmedor.sacred.testing.call
import com.evmedor.sacred.testing.launch
import com.evmedor.sacred.testing.visibleTexts
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditProfileTest {
    @get:Rule
    val rule = ServerRule()


    @Test
    fun firstSignInWithoutANameKeepsTheUserInEditProfileUntilANameIsSaved() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = AppPreferences(app)
        // Signing in by phone again returns the account's current fields; the last check uses this
        // to confirm the saved name reached the server.
        fun signIn() = call { PhoneLogin(app, "+44", "7700900123", it).send() }.content
        val content = signIn()
        prefs.userId = content["userId"].asString
        prefs.accessToken = content["accessToken"].asString
        prefs.countryCode = "+44"
        prefs.contactNumber = "7700900123"

        val home = launch(HomeActivity::class.java)
        // Home opens the editor for a result instead of showing it itself, so the test launches
        // the editor with that same intent.
        val asked = shadowOf(home).nextStartedActivityForResult
        assertEquals(EditProfileActivity::class.java.name, asked.intent.component!!.className)
        val edit = launch(EditProfileActivity::class.java, asked.intent)
        // Back with no name shows the save error and leaves the editor open.
        edit.onBackPressed()
        awaitMain { visibleTexts(edit.window.decorView).find { it == edit.getString(R.string.edit_profile_save_error) } }
        assertFalse(edit.isFinishing)

        edit.findViewById<EditText>(R.id.edtProfileFirstName).setText("Lydia")
        edit.findViewById<EditText>(R.id.edtProfileLastName).setText("Thyatira")
        edit.findViewById<View>(R.id.btnUpdateProfile).performClick()
        awaitMain { edit.isFinishing.takeIf { it } }
        // The editor finishes with result code 200 after a save, and Home is handed the same code
        // below.
        assertEquals(200, shadowOf(edit).resultCode)
        assertEquals("Lydia", prefs.firstName)
        assertEquals("Lydia", signIn()["firstName"].asString)

        // Delivering the result by hand is what prompts Home to refresh its header.
        shadowOf(home).receiveResult(asked.intent, 200, null)
        val header = home.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)
        assertEquals("Lydia Thyatira", header.findViewById<TextView>(R.id.profileName).text.toString())
        // The initials are the first letters of the first and last name: LT.
        assertEquals("LT", header.findViewById<TextView>(R.id.profileInitial).text.toString())
    }
}
