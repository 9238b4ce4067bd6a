/*
 * Robolectric tests of the account tab in HomeActivity and the screens it starts, run against the
 * server that ServerRule provides. Each test signs in, or logs in by phone, and opens the tab
 * through the bottom navigation. It then acts on views and checks both the screen and the server's
 * copy, calling request classes directly through call { }. Activity results are handed back by
 * hand with receiveResult, because Robolectric does not deliver them itself.
 */
package app.account

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import app.database.ChasingSacredDatabase
import app.facebook.auth.AppPreferences
import app.network.request.LoginRequest
import app.network.request.NotificationSettingsRequest
import app.network.request.PhoneLogin
import app.network.request.NotificationSettingDetailRequest
import com.evmedor.sacred.R
import com.evmedor.sacred.screen.ChangePasswordActivity
import com.evmedor.sacred.screen.EditProfileActivity
import com.evmedor.sacred.screen.HomeActivity
import com.evmedor.sacred.screen.NotificationSettingActivity
import com.evmedor.sacred.screen.SplashActivity
import com.evmedor.sacred.testing.ServerRule
import com.evmedor.sacred.testing.awaitMain
import com.evmedor.sacred.testing.call
import com.evmedor.sacred.testing.launch
import com.evmedor.sacred.testing.startedFrom
import com.evmedor.sacred.testing.shows
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import com.google.android.material.navigation.NavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountFragmentTest {
    /**
     * JUnit creates a new instance, and so a new rule, for every test method.
     */
    @get:Rule
    val rule = ServerRule()


    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use builds a new AppPreferences over the current application.
     */
    private val prefs get() = AppPreferences(app)

    private fun account(): Pair<HomeActivity, View> {
        val home = launch(HomeActivity::class.java)
        home.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_account
        // Idling the main looper lets the fragment transaction commit before the lookup below. The
        // cast then fails the test if any other fragment is in the container.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = home.supportFragmentManager.findFragmentById(R.id.container) as AccountFragment
        return home to fragment.requireView()
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun accountShowsTheUserAndEditProfileSavesTheNames() {
        rule.signIn()
        val (home, view) = account()
        assertEquals("Ruth Moab", text(view, R.id.profileName))
        assertEquals("ruth@example.org", text(view, R.id.profileEmail))
        assertEquals("RM", text(view, R.id.profileInitial))

        view.findViewById<View>(R.id.edit_profile_img).performClick()
        // The edit screen must have been started for a result. This call takes its intent off
        // Robolectric's queue.
        val asked = shadowOf(home).nextStartedActivityForResult
        assertEquals(EditProfileActivity::class.java.name, asked.intent.component!!.className)
        val edit = launch(EditProfileActivity::class.java, asked.intent)
        edit.findViewById<EditText>(R.id.edtProfileFirstName).setText("Naomi")
        edit.findViewById<View>(R.id.btnUpdateProfile).performClick()
        // takeIf turns false into null, so the block yields null until the screen is finishing.
        awaitMain { edit.isFinishing.takeIf { it } }
        // The result carries the edit screen's result code and no data, so the new names cannot
        // reach the tab through the result intent.
        shadowOf(home).receiveResult(asked.intent, shadowOf(edit).resultCode, null)
        assertEquals("Naomi Moab", text(view, R.id.profileName))
        assertEquals("NM", text(view, R.id.profileInitial))
        val header = home.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)
        assertEquals("Naomi Moab", header.findViewById<TextView>(R.id.profileName).text.toString())
        // A fresh login reads the first name back from the server, which shows the edit was saved
        // there and not only on screen.
        assertEquals("Naomi", call { LoginRequest(app, "ruth@example.org", "gleaning1", it).fetch() }.content["firstName"].asString)
    }

    @Test
    fun phoneAccountShowsTheNumberWithItsFlagAndNoPasswordItem() {
        // The phone login supplies userId and accessToken. The names, country code and number are
        // then written into the preferences by hand.
        val content = call { PhoneLogin(app, "+234", "8031234567", it).send() }.content
        prefs.apply {
            userId = content["userId"].asString
            accessToken = content["accessToken"].asString
            // There are two spaces between the words. The initials expected below still come from
            // these two words and not from the last name.
            firstName = "Ada  Mae"
            lastName = "Obi"
            countryCode = "234"
            contactNumber = "8031234567"
            isPhoneLogin = true
        }
        val (_, view) = account()
        val number = view.findViewById<TextView>(R.id.profileEmail)
        // The number goes where the email would, written as plus, country code, a dash and the
        // number.
        assertEquals("+234-8031234567", number.text.toString())
        assertEquals("AM", text(view, R.id.profileInitial))
        // The left compound drawable must have been created from the flag resource expected for
        // this country code.
        assertEquals(R.drawable.ic_flag_149, shadowOf(number.compoundDrawables[0]).createdFromResId)
        // A phone account shows no password item.
        assertEquals(View.GONE, view.findViewById<View>(R.id.tvPassword).visibility)
    }

    @Test
    fun changePasswordAsksTheCurrentOneAndShowsTheServersMessageWhenWrong() {
        rule.signIn()
        val (home, view) = account()
        view.findViewById<View>(R.id.tvPassword).performClick()
        val change = startedFrom(home)!!
        assertTrue(change is ChangePasswordActivity)
        // The form only appears once itemRootView turns visible, so the test waits for that before
        // filling anything in.
        awaitMain { change.findViewById<View>(R.id.itemRootView).takeIf { it.visibility == View.VISIBLE } }
        assertEquals(View.VISIBLE, change.findViewById<View>(R.id.cardCurrentPassword).visibility)

        // Enters the given current password and the same new password in both new fields, then
        // submits.
        fun submit(current: String) {
            change.findViewById<EditText>(R.id.edtCurrentPassword).setText(current)
            change.findViewById<EditText>(R.id.edtNewPassword).setText("harvest12")
            change.findViewById<EditText>(R.id.edtConfirmNewPassword).setText("harvest12")
            change.findViewById<View>(R.id.btnSubmit).performClick()
        }
        submit("gleaning9")
        shows(change, "Current password is wrong")
        assertFalse(change.isFinishing)
        submit("gleaning1")
        awaitMain { change.isFinishing.takeIf { it } }
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast())
        // Login status 1 with the new password and 0 with the old one show that the change reached
        // the server.
        assertEquals(1, call { LoginRequest(app, "ruth@example.org", "harvest12", it).fetch() }.status)
        assertEquals(0, call { LoginRequest(app, "ruth@example.org", "gleaning1", it).fetch() }.status)
    }

    @Test
    fun notificationSettingsLoadTheSixSwitchesAndEachTapSavesIt() {
        rule.signIn()
        val userId = prefs.userId!!
        // Two settings are turned off on the server before the screen loads. The loaded pattern is
        // therefore on, off, on, on, on, off in key order.
        call { NotificationSettingsRequest(app, userId, "bibleNotification", "0", it).enqueueRequest() }
        call { NotificationSettingsRequest(app, userId, "videoNotification", "0", it).enqueueRequest() }
        val (home, view) = account()
        view.findViewById<View>(R.id.notification_txt).performClick()
        val settings = startedFrom(home)!!
        assertTrue(settings is NotificationSettingActivity)
        // linkedMapOf keeps insertion order, so the key order lines up with the expected lists.
        val ids = linkedMapOf(
            "dailyDevotionalNotification" to R.id.dailyDevotionalSetting, "bibleNotification" to R.id.bibleSetting,
            "chapterNotification" to R.id.chapterSetting, "inductiveStudyGuideNotification" to R.id.inductiveSetting,
            "wallpaperNotification" to R.id.wallpaperSetting, "videoNotification" to R.id.videoSetting,
        )
        fun switch(key: String) = settings.findViewById<Switch>(ids.getValue(key))
        awaitMain { switch("dailyDevotionalNotification").isChecked.takeIf { it } }
        assertEquals(listOf(true, false, true, true, true, false), ids.keys.map { switch(it).isChecked })

        for (key in ids.keys) switch(key).performClick()
        assertEquals(listOf(false, true, false, false, false, true), ids.keys.map { switch(it).isChecked })
        // Each tap's save is checked by polling the server until every stored value is "1" for a
        // checked switch and "0" otherwise.
        awaitMain {
            val saved = call { NotificationSettingDetailRequest(app, userId, it).enqueueRequest() }.content.getAsJsonObject("notificationSettingInfo")
            ids.keys.all { saved[it].asString == if (switch(it).isChecked) "1" else "0" }.takeIf { it }
        }
    }

    @Test
    fun accountLogoutIsAnsweredAndReturnsToTheStartScreen() {
        // A colour preference is stored locally first, so the test can see that logout clears
        // local data.
        rule.signIn()
        val db = ChasingSacredDatabase(app)
        db.saveColorPref("note", "#FFAA00")
        val (home, view) = account()
        view.findViewById<View>(R.id.logout_txt).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        awaitMain { home.isFinishing.takeIf { it } }
        assertEquals("Logged out", ShadowToast.getTextOfLatestToast())
        assertEquals(SplashActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // Logout must clear the stored userId, and the saved colour must no longer be the one
        // written above.
        assertTrue(prefs.userId.isNullOrEmpty())
        assertFalse(db.getColorForType("note") == "#FFAA00")
    }
}
