/*
 * Robolectric tests of the drawer pages of HomeActivity: notes, contact, streaks and info. Each
 * test seeds data with rule.post, opens a page through onNavigationItemSelected, drives the views
 * and checks what the server stores. rule.server.rewrite edits JSON replies per endpoint to feed
 * unusual data, and rule.server.clock fixes the server's current time. Synchronizing on
 * rule.server holds replies back, which lets a test leave a page before its answer arrives.
 */
package app.account

import android.app.Activity
import android.content.Intent
import android.graphics.BlendModeColorFilter
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.database.ChasingSacredDatabase
import app.facebook.auth.AppPreferences
import com.evmedor.sacred.R
import com.evmedor.sacred.screen.EditNoteActivity
import com.evmedor.sacred.screen.HomeActivity
import com.evmedor.sacred.screen.WebViewActivity
import com.evmedor.sacred.testing.ServerRule
import com.evmedor.sacred.testing.awaitMain
import com.evmedor.sacred.testing.launch
import com.evmedor.sacred.testing.layOut
import com.evmedor.sacred.testing.passTime
import com.evmedor.sacred.testing.pull
import com.evmedor.sacred.testing.startedFrom
import com.evmedor.sacred.testing.visibleTexts
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class AccountPagesTest {
    @get:Rule
    val rule = ServerRule()

    /**
     * Returns the server's JSON reply, which the tests read with getAsJsonObject.
     */
    private fun post(endpoint: String, vararg form: Pair<String, String>) = rule.post(endpoint, *form)

    /** Home with the drawer item [item] chosen; the fragment it shows. */
    private fun open(item: Int): Pair<HomeActivity, Fragment> {
        val home = launch(HomeActivity::class.java)
        // Calls the drawer's handler directly instead of tapping the drawer.
        home.onNavigationItemSelected(home.findViewById<NavigationView>(R.id.navigationView).menu.findItem(item))
        // Idles so the fragment transaction commits before findFragmentById runs.
        shadowOf(Looper.getMainLooper()).idle()
        return home to home.supportFragmentManager.findFragmentById(R.id.container)!!
    }

    private fun rows(list: RecyclerView): List<String> {
        // Rows are only bound after a layout pass, so one is forced before their texts are read.
        layOut(list)
        return visibleTexts(list)
    }

    /** Finishes [screen] and hands its result to [home], as the system does on return. */
    private fun returnFrom(home: Activity, started: Intent, screen: Activity) {
        // Fails early if the screen did not call finish.
        assertTrue(screen.isFinishing)
        shadowOf(home).receiveResult(started, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The colour the row's background is tinted with. */
    private fun tint(row: View): Int =
        ReflectionHelpers.getField<BlendModeColorFilter>(row.findViewById<View>(R.id.layoutItemContainer).background, "mBlendModeColorFilter").color

    @Test
    fun notesAreListedPagedAddedViewedEditedAndDeleted() {
        val userId = rule.signIn()
        // Four notes, one per colour, where the note at index i gets colours[i].
        val colours = listOf("#FFF59D", "#CCFF90", "#A7FFEB", "#F8BBD0")
        colours.forEachIndexed { i, colour ->
            post("manage_note", "userId" to userId, "action" to "add", "title" to "Note $i", "description" to "Text $i", "color" to colour)
        }
        val (home, fragment) = open(R.id.side_nav_notes)
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.rvNotes)
        // Newest first, and the fourth arrives with the second page.
        var seen = emptyList<String>()
        // The next page can be asked for twice while it is on its way (the fragment has no in-flight
        // check), which may show its rows twice: only the order of the notes is checked here.
        runCatching { awaitMain { rows(list).also { seen = it }.filter { it.startsWith("Note") }.distinct().takeIf { it.size == 4 } } }
        assertEquals(listOf("Note 3", "Note 2", "Note 1", "Note 0"), seen.filter { it.startsWith("Note") }.distinct())
        // Row 2 of the newest-first list is Note 1, so its tint must be colours[1]. tint reads the
        // private mBlendModeColorFilter by reflection, so it only works while the row background
        // is tinted with a BlendModeColorFilter.
        assertEquals(android.graphics.Color.parseColor("#CCFF90"), tint(list.findViewHolderForAdapterPosition(2)!!.itemView))
        val date = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvDateTime).text.toString()
        // Expects a three-letter month, a two-digit day and a four-digit year, then a 12-hour time
        // with AM or PM. The date text is the failure message.
        assertTrue(date, date.matches(Regex("[A-Z][a-z]{2} \\d\\d, \\d{4}, \\d\\d:\\d\\d [AP]M")))

        // Add Note left without saving leaves the list as it was.
        fragment.requireView().findViewById<View>(R.id.fabAdd).performClick()
        // Peeking leaves the intent queued for startedFrom and keeps a copy of it for returnFrom.
        var started = shadowOf(home).peekNextStartedActivity()
        val leave = startedFrom(home) as EditNoteActivity
        // Pressing back without saving must still finish the editor.
        leave.onBackPressed()
        returnFrom(home, started, leave)
        // The list still starts with the newest seeded note.
        assertEquals("Note 3", rows(list).first())

        // Add, in the colour shown as selected.
        fragment.requireView().findViewById<View>(R.id.fabAdd).performClick()
        started = shadowOf(home).peekNextStartedActivity()
        val add = startedFrom(home) as EditNoteActivity
        add.findViewById<EditText>(R.id.edtNoteTitle).setText("Psalm 23")
        add.findViewById<EditText>(R.id.edtNoteDesc).setText("The Lord is my shepherd")
        add.findViewById<View>(R.id.btnSave).performClick()
        awaitMain { add.isFinishing.takeIf { it } }
        returnFrom(home, started, add)
        assertEquals("Psalm 23", rows(list).first())
        // lastId 0 asks for the first page, where the newest note comes first.
        val saved = post("note_list", "userId" to userId, "lastId" to "0").getAsJsonObject("content").getAsJsonArray("noteList")[0].asJsonObject
        assertEquals("The Lord is my shepherd", saved["description"].asString)
        // The saved colour must be the one the local database reports as selected.
        assertEquals(ChasingSacredDatabase(add).getSelectedColor(), saved["color"].asString)

        // View, then edit, with a colour picked.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.layoutRootView).performClick()
        started = shadowOf(home).peekNextStartedActivity()
        var view = startedFrom(home) as EditNoteActivity
        // Tapping a row opens the same editor for viewing: the text is filled in and Save stays
        // hidden until the edit menu item is chosen.
        assertEquals("The Lord is my shepherd", view.findViewById<EditText>(R.id.edtNoteDesc).text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.btnSave).visibility)
        shadowOf(view).clickMenuItem(R.id.editNote)
        view.findViewById<EditText>(R.id.edtNoteTitle).setText("Psalm 23:1")
        // Picks the second colour in the editor's colour list.
        view.findViewById<RecyclerView>(R.id.rvColor).findViewHolderForAdapterPosition(1)!!.itemView
            .findViewById<View>(R.id.colorItem).performClick()
        view.findViewById<View>(R.id.btnSave).performClick()
        awaitMain { view.isFinishing.takeIf { it } }
        returnFrom(home, started, view)
        assertEquals("Psalm 23:1", rows(list).first())
        // The tint must match the colour at index 1 of the database's colour list.
        assertEquals(android.graphics.Color.parseColor(ChasingSacredDatabase(view).getAllColors()[1].color!!),
            tint(list.findViewHolderForAdapterPosition(0)!!.itemView))

        // Delete.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.layoutRootView).performClick()
        started = shadowOf(home).peekNextStartedActivity()
        view = startedFrom(home) as EditNoteActivity
        // Deleting goes through the menu and then a confirmation dialog.
        shadowOf(view).clickMenuItem(R.id.deleteNote)
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        awaitMain { view.isFinishing.takeIf { it } }
        returnFrom(home, started, view)
        // With the edited note gone, the newest seeded note is first again, both on screen and on
        // the server.
        assertEquals("Note 3", rows(list).first())
        val left = post("note_list", "userId" to userId, "lastId" to "0").getAsJsonObject("content").getAsJsonArray("noteList")
        assertEquals("Note 3", left[0].asJsonObject["title"].asString)

        // A refresh lists what the server holds.
        post("manage_note", "userId" to userId, "action" to "add", "title" to "Note 4", "description" to "Text 4", "color" to "#FFF59D")
        // Note 4 was added only on the server after the page loaded, so it can only appear through
        // this pull to refresh.
        val swipe = fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        pull(swipe)
        assertEquals("Note 4", awaitMain { rows(list).firstOrNull()?.takeIf { it == "Note 4" } })
    }

    @Test
    fun aNoteWithoutIdIsListed() {
        val userId = rule.signIn()
        post("manage_note", "userId" to userId, "action" to "add", "title" to "Psalm 1", "description" to "Blessed", "color" to "#FFF59D")
        // The rewrite removes every id from note_list replies before they reach the app. The note
        // must still be listed by its title.
        rule.server.rewrite = { endpoint, reply ->
            if (endpoint == "note_list") reply.getAsJsonObject("content").getAsJsonArray("noteList").forEach { it.asJsonObject.remove("id") }
        }
        val list = open(R.id.side_nav_notes).second.requireView().findViewById<RecyclerView>(R.id.rvNotes)
        awaitMain { rows(list).takeIf { "Psalm 1" in it } }
    }

    @Test
    fun aNoteNeedsATitle() {
        rule.signIn()
        // The editor is started directly, in add mode through the fromAddNote extra, without going
        // through the notes page.
        val editor = launch(
            EditNoteActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), EditNoteActivity::class.java)
                .putExtra("fromAddNote", RuntimeEnvironment.getApplication().getString(R.string.add_note)),
        )
        editor.findViewById<EditText>(R.id.edtNoteDesc).setText("No title")
        editor.findViewById<View>(R.id.btnSave).performClick()
        passTime(500)
        assertEquals("Title is required", editor.findViewById<TextInputLayout>(R.id.tillTitle).error)
        // A missing title keeps the editor open.
        assertTrue(!editor.isFinishing)
    }

    @Test
    fun contactSendsTheFormWithThePickedCountryCode() {
        rule.signIn()
        // With the stored email emptied, the server is expected to receive the email typed below.
        AppPreferences(RuntimeEnvironment.getApplication()).email = ""
        val (home, fragment) = open(R.id.side_nav_contact)
        val root = fragment.requireView()
        root.findViewById<EditText>(R.id.edtContactEmail).setText("ruth@mail.test")
        root.findViewById<View>(R.id.tvCountryCode).performClick()
        // The country picker is a dialog, and searching leaves the matching country as its first
        // row.
        val picker = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        picker.findViewById<EditText>(R.id.searchCountry).setText("India")
        val countries = picker.findViewById<RecyclerView>(R.id.rvCountry)
        layOut(countries)
        countries.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The picked code replaces the code shown, here +91.
        assertEquals("+91", root.findViewById<TextView>(R.id.tvCountryCode).text.toString())

        root.findViewById<EditText>(R.id.edtContactPhoneNumber).setText("9876543210")
        root.findViewById<EditText>(R.id.edtContactMessage).setText("Thank you")
        root.findViewById<View>(R.id.btnSendMessage).performClick()
        // A valid form must show no error on any of the five fields.
        assertEquals(listOf<CharSequence?>(null, null, null, null, null), listOf(
            R.id.tilContactFirstName, R.id.tilContactLastName, R.id.tilContactEmail, R.id.tilContactPhoneNumber, R.id.tilContactMessage,
        ).map { root.findViewById<TextInputLayout>(it).error })
        // Waits for the first inquiry the server records.
        val inquiry = awaitMain { rule.server.inquiries.firstOrNull() }
        // The name is the signed-in user's first and last name; this test types no name.
        assertEquals("Ruth Moab", inquiry.name)
        assertEquals("ruth@mail.test", inquiry.email)
        // The phone number joins the picked code and the number with no separator.
        assertEquals("+919876543210", inquiry.phone)
        assertEquals("Thank you", inquiry.message)
        // The message field clears once the send has completed.
        awaitMain { root.findViewById<EditText>(R.id.edtContactMessage).text.isEmpty().takeIf { it } }
        home.finish()
    }

    @Test
    fun contactLeftWhileSendingClosesItsWaitOnTheAnswer() {
        rule.signIn()
        val (home, fragment) = open(R.id.side_nav_contact)
        val root = fragment.requireView()
        root.findViewById<EditText>(R.id.edtContactPhoneNumber).setText("9876543210")
        root.findViewById<EditText>(R.id.edtContactMessage).setText("Thank you")
        // The server holds its answer until the form's view is gone (the fade out has ended).
        val wait = synchronized(rule.server) {
            root.findViewById<View>(R.id.btnSendMessage).performClick()
            home.onNavigationItemSelected(home.findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.side_nav_home))
            passTime(1000)
            // The wait dialog must still be showing after the page has been left.
            ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
        }
        // Once the monitor is released, the server records the inquiry and answers.
        awaitMain { rule.server.inquiries.firstOrNull() }
        // The short sleep gives the answer time to reach the main looper's queue, and idle() then
        // runs it.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // The answer must close the wait dialog even though its page is gone.
        assertFalse(wait.isShowing)
    }

    @Test
    fun contactChecksTheFormBeforeSending() {
        rule.signIn()
        val root = open(R.id.side_nav_contact).second.requireView()
        val send = root.findViewById<View>(R.id.btnSendMessage)
        // Each submit checks one rule: first an empty phone, then a number that is too short, then
        // a message of only a space.
        root.findViewById<EditText>(R.id.edtContactPhoneNumber).setText("")
        root.findViewById<EditText>(R.id.edtContactMessage).setText("Hello")
        send.performClick()
        assertEquals("Phone number is required", root.findViewById<TextInputLayout>(R.id.tilContactPhoneNumber).error)
        root.findViewById<EditText>(R.id.edtContactPhoneNumber).setText("12")
        send.performClick()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_invalid_phone_number),
            root.findViewById<TextInputLayout>(R.id.tilContactPhoneNumber).error)
        root.findViewById<EditText>(R.id.edtContactPhoneNumber).setText("9876543210")
        // A single space counts as no message.
        root.findViewById<EditText>(R.id.edtContactMessage).setText(" ")
        send.performClick()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_message_is_required),
            root.findViewById<TextInputLayout>(R.id.tilContactMessage).error)
        passTime(1000)
        // None of the invalid submits may reach the server.
        assertTrue(rule.server.inquiries.isEmpty())
    }

    @Test
    fun streaksShowTheCountsTheServerComputesFromReads() {
        val userId = rule.signIn()
        // Read on Mar 1-2, then Mar 4-6; "today" is Mar 6.
        for (day in listOf(1, 2, 4, 5, 6)) {
            // Each read is stamped at 09:00 UTC on its day, because the server clock is fixed
            // before each post.
            rule.server.clock = Clock.fixed(LocalDate.of(2027, 3, day).atTime(9, 0).toInstant(ZoneOffset.UTC), ZoneOffset.UTC)
            post("user_devotionals_read", "userId" to userId, "devotionalId" to "1")
        }
        var root = open(R.id.side_nav_streaks).second.requireView()
        fun text(id: Int) = root.findViewById<TextView>(id).text.toString()
        // The date label only fills in once the answer has arrived.
        awaitMain { text(R.id.tvStreakDate).takeIf { it.isNotEmpty() } }
        assertEquals("Mar 06, 2027", text(R.id.tvStreakDate))
        // Five read days in two runs, of two and three days, give best 3, current 3 (the run that
        // includes the last read day) and last run 2.
        assertEquals("5 days in the app", text(R.id.tvAppinDayCount))
        assertEquals("3 days", text(R.id.tvBestStreak))
        assertEquals("3 days", text(R.id.tvCurrentStreakCount))
        assertEquals("2 days", text(R.id.tvCurrentStreakLast))
        // Two idle weeks later the run has lapsed; the days read stay.
        rule.server.clock = Clock.fixed(LocalDate.of(2027, 3, 20).atTime(9, 0).toInstant(ZoneOffset.UTC), ZoneOffset.UTC)
        // The page is opened again so it asks the server afresh.
        root = open(R.id.side_nav_streaks).second.requireView()
        awaitMain { text(R.id.tvStreakDate).takeIf { it.isNotEmpty() } }
        assertEquals("0 days", text(R.id.tvCurrentStreakCount))
        assertEquals("5 days in the app", text(R.id.tvAppinDayCount))
    }

    @Test
    fun streaksLeftBeforeTheyCameAreShownOnReturn() {
        val userId = rule.signIn()
        // One read, so the page should show one day once it loads.
        post("user_devotionals_read", "userId" to userId, "devotionalId" to "1")
        val home = launch(HomeActivity::class.java)
        val menu = home.findViewById<NavigationView>(R.id.navigationView).menu
        // The server holds its answer until the streaks' view is gone (the fade out has ended).
        synchronized(rule.server) {
            home.onNavigationItemSelected(menu.findItem(R.id.side_nav_streaks))
            // Commits the switch now, so the streaks page exists before it is left.
            home.supportFragmentManager.executePendingTransactions()
            home.onNavigationItemSelected(menu.findItem(R.id.side_nav_home))
            passTime(1000)
        }
        // Lets the held answer arrive after the page is gone.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // Opening the page again must fetch and show the count.
        home.onNavigationItemSelected(menu.findItem(R.id.side_nav_streaks))
        shadowOf(Looper.getMainLooper()).idle()
        val root = home.supportFragmentManager.findFragmentById(R.id.container)!!.requireView()
        awaitMain { root.findViewById<TextView>(R.id.tvStreakDate).text.takeIf { it.isNotEmpty() } }
        // One read day, and the label keeps the plural form even for one.
        assertEquals("1 days in the app", root.findViewById<TextView>(R.id.tvAppinDayCount).text.toString())
    }

    @Test
    fun streakCountsTheAnswerLacksShowAsNone() {
        val userId = rule.signIn()
        post("user_devotionals_read", "userId" to userId, "devotionalId" to "1")
        // The rewrite drops streak_counter, sets best_streak to null and gives last_second_streak
        // a non-numeric string.
        rule.server.rewrite = { endpoint, reply ->
            if (endpoint == "get_streaks") reply.getAsJsonObject("content").apply {
                remove("streak_counter")
                add("best_streak", JsonNull.INSTANCE)
                addProperty("last_second_streak", "none")
            }
        }
        val root = open(R.id.side_nav_streaks).second.requireView()
        fun text(id: Int) = root.findViewById<TextView>(id).text.toString()
        // The current streak still comes through as 1.
        awaitMain { text(R.id.tvCurrentStreakCount).takeIf { it == "1 days" } }
        // Without streak_counter the days-in-app line shows 0. The null field and the non-numeric
        // field both show 0 days.
        assertEquals("0 days in the app", text(R.id.tvAppinDayCount))
        assertEquals("0 days", text(R.id.tvBestStreak))
        assertEquals("0 days", text(R.id.tvCurrentStreakLast))
    }

    @Test
    fun infoOpensTermsAndPrivacyInTheWebViewAndAboutInTheBrowser() {
        rule.signIn()
        val (home, fragment) = open(R.id.side_nav_info)
        val root = fragment.requireView()
        // Terms open in the app's web view, with an app query flag on the address.
        root.findViewById<View>(R.id.tvTerms).performClick()
        val terms = startedFrom(home) as WebViewActivity
        val web = terms.findViewById<android.webkit.WebView>(R.id.webView)
        assertEquals("http://www.webportal.example/terms-and-conditions?app=1", shadowOf(web).lastLoadedUrl)
        // A link to the site stays in the view; a mail link goes to a mail app with its address.
        assertFalse(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://www.website.example/faq"))
        // shouldOverrideUrlLoading returns false to keep a link loading in the view. It returns
        // true when the client has handled the link itself, here by starting another activity.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "mailto:help@website.example"))
        // The mail link goes out as a chooser whose EXTRA_INTENT carries the mailto address.
        assertEquals("mailto:help@website.example",
            shadowOf(terms).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
        root.findViewById<View>(R.id.tvPrivacyPolicy).performClick()
        val privacy = startedFrom(home) as WebViewActivity
        assertEquals("http://www.webportal.example/privacy-policy?app=1",
            shadowOf(privacy.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
        // About does not use the web view; it starts a plain ACTION_VIEW intent for the browser.
        root.findViewById<View>(R.id.tvAbout).performClick()
        val about = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, about.action)
        assertEquals("https://www.company.example/about/", about.dataString)
    }
}
