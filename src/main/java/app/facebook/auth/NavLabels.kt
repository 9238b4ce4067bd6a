/*
 * Holds process-wide strings in a companion object, shared by every caller without any instance.
 * Five user profile fields can be read and written from anywhere. The display labels and
 * navigation keys can only be read from outside, and no code here reassigns them.
 */
package app.facebook.auth

class NavLabels {
    companion object {
        /**
         * These start empty and are set by other code; readers must handle the empty default.
         */
        var userName: String = ""
        var userEmail: String = ""
        var userAddress: String = ""
        var userRegion: String = ""
        var userLanguage: String = ""

        /**
         * Menu display texts. Their private setters leave them fixed at these values.
         */
        var homeLabel: String = "Home"
            private set
        var netBibleLabel: String = "NET Bible"
            private set
        var bookOverviewLabel: String = "Book Overview"
            private set
        var inductiveStudyLabel: String = "Inductive Study Guide"
            private set
        var wallpaperVideosLabel: String = "Wallpaper & Videos"
            private set
        var notesLabel: String = "Notes"
            private set
        var bookmarksLabel: String = "Bookmarks"
            private set
        /**
         * Navigation keys whose values equal their own property names. They are read-only from
         * outside, so comparisons against them stay stable.
         */
        var navHome: String = "navHome"
            private set
        var navChapter: String = "navChapter"
            private set
        var navInductive: String = "navInductive"
            private set
        var navWallpaperVideo: String = "navWallpaperVideo"
            private set
        var navNotes: String = "navNotes"
            private set
        var navBookmarks: String = "navBookmarks"
            private set
        var navBible: String = "navBible"
            private set
        var navAccount: String = "navAccount"
            private set
        var navContact: String = "navContact"
            private set
        var navInfo: String = "navInfo"
            private set
        var navStreaks: String = "navStreaks"
            private set
        var accountLabel: String = "My Account"
            private set
        var contactLabel: String = "Contact"
            private set
        var infoLabel: String = "Info"
            private set
        var streaksLabel: String = "Streaks"
            private set
    }
}
