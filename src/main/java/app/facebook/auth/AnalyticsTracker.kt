/*
 * Sends analytics events to Firebase Analytics. Each event carries one string parameter whose
 * value is turned into a readable screen title, and the Name and Email user properties are set
 * again from the stored session after every event. The no-argument constructor leaves both
 * dependencies null. Because every call goes through a safe call, an instance built that way logs
 * nothing.
 */
package app.facebook.auth

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class AnalyticsTracker {
    private var firebaseAnalytics: FirebaseAnalytics? = null
    private var sessionManager: AppPreferences? = null

    constructor()

    constructor(firebaseAnalytics: FirebaseAnalytics, sessionManager: AppPreferences) {
        this.firebaseAnalytics = firebaseAnalytics
        this.sessionManager = sessionManager
    }

    /**
     * Both the ...Label and nav... constants map onto one shared set of titles, so either form
     * gives the same title. Any value not listed is returned unchanged.
     */
    private fun getScreenTitle(screen: String): String {
        return when (screen) {
            NavLabels.homeLabel -> "Daily Devotional"
            NavLabels.netBibleLabel -> "NET Bible"
            NavLabels.bookOverviewLabel -> "Book Overview"
            NavLabels.inductiveStudyLabel -> "Inductive Study Guide"
            NavLabels.wallpaperVideosLabel -> "Wallpapers and Videos"
            NavLabels.notesLabel -> "Notes"
            NavLabels.bookmarksLabel -> "Bookmarks"
            NavLabels.navHome -> "Daily Devotional"
            NavLabels.navChapter -> "Book Overview"
            NavLabels.navInductive -> "Inductive Study Guide"
            NavLabels.navWallpaperVideo -> "Wallpapers and Videos"
            NavLabels.navNotes -> "Notes"
            NavLabels.navBookmarks -> "Bookmarks"
            NavLabels.navBible -> "NET Bible"
            NavLabels.navAccount -> "My Account"
            NavLabels.navContact -> "Contact"
            NavLabels.accountLabel -> "My Account"
            NavLabels.contactLabel -> "Contact"
            NavLabels.navInfo -> "Information"
            else -> screen
        }
    }

    /**
     * The bundle always holds exactly one entry: the key passed through toSafeId, with the value
     * translated by getScreenTitle. The user properties are refreshed after each event so they
     * follow whoever is signed in now.
     */
    fun logEvent(eventParameter: String, eventKey: String = "", eventValue: String = "") {
        val bundle = Bundle()
        bundle.putString(eventKey.toSafeId(), getScreenTitle(eventValue))
        firebaseAnalytics?.logEvent(eventParameter.toSafeId(), bundle)
        updateUserProperties()
    }

    private fun updateUserProperties() {
        firebaseAnalytics?.setUserProperty("Name", "${sessionManager?.firstName} ${sessionManager?.lastName}")
        firebaseAnalytics?.setUserProperty("Email", sessionManager?.email.toString())
    }
}
