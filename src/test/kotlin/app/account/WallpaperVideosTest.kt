/*
 * Drives the wallpaper and video pages of the home screen against the ServerRule test server,
 * along with their detail and player screens and the files they download and share. Downloaded
 * files are compared byte for byte with the server's media files. Files that are played or shared
 * locally are read back through the content resolver, using the app's FileProvider authority.
 * Several tests use ShadowPausedAsyncTask to hold AsyncTask work in a list, so they can count it
 * or run it at a chosen moment. passTime advances the main looper's clock so that posted work
 * falls due.
 */
package app.account

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Environment
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.evmedor.sacred.R
import com.evmedor.sacred.model.Video
import com.evmedor.sacred.model.Wallpaper
import com.evmedor.sacred.model.WallpaperVideo
import com.evmedor.sacred.screen.HomeActivity
import com.evmedor.sacred.screen.VideoPlayerActivity
import com.evmedor.sacred.screen.WallpaperDetailActivity
import com.evmedor.sacred.testing.ServerRule
import com.evmedor.sacred.testing.layOut
import com.evmedor.sacred.testing.pull
import com.evmedor.sacred.testing.awaitMain
import com.evmedor.sacred.testing.launch
import com.evmedor.sacred.testing.passTime
import com.evmedor.sacred.testing.shows
import com.evmedor.sacred.testing.visibleTexts
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class WallpaperVideosTest {
    @get:Rule
    val rule = ServerRule()

    private fun post(endpoint: String, vararg form: Pair<String, String>) = rule.post(endpoint, *form)

    /**
     * The Robolectric application, used for permissions, system services, drawables and popup
     * windows.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** FileProvider keeps its roots across tests, while each test has its own external storage folder. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Counts this user's bookmarks of one type on the server, reading only the first page (lastId
     * 0).
     */
    private fun bookmarks(userId: String, type: String) = post("bookmark_list", "userId" to userId,
        "bookmarkType" to type, "lastId" to "0").getAsJsonObject("content").getAsJsonArray("bookmarkList").size()

    /**
     * Fetches a media file straight from the server so that downloads can be compared with it. The
     * /api/ part of the base URL is swapped for /media/.
     */
    private fun media(path: String) = URL(rule.server.baseUrl.replace("/api/", "/media/") + path).readBytes()

    /**
     * Calls the home screen's drawer selection handler directly with the menu item instead of
     * opening the drawer.
     */
    private fun open(home: HomeActivity, item: Int) {
        home.onNavigationItemSelected(home.findViewById<NavigationView>(R.id.navigationView).menu.findItem(item))
    }

    /**
     * Separate drawable instances of one resource share a constant state, so comparing constant
     * states tells which icon an ImageView shows.
     */
    private fun shows(image: ImageView, drawable: Int) =
        image.drawable.constantState == ContextCompat.getDrawable(app, drawable)!!.constantState

    /**
     * Checks that the intent is a send action and that its stream points at the app's provider
     * authority, then returns that URI for reading.
     */
    private fun sharedFile(intent: Intent): Uri {
        assertEquals(Intent.ACTION_SEND, intent.action)
        return intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.also { assertEquals("com.evmedor.sacred.provider", it.authority) }
    }

    @Test
    fun wallpaperGridOpensDetailThatBookmarksDownloadsAndShares() {
        val userId = rule.signIn()
        val home = launch(HomeActivity::class.java)
        open(home, R.id.side_nav_wallpaper)
        // The elvis binds before the comparison, so a list that has no adapter yet counts as 0
        // items.
        val grid = awaitMain { home.findViewById<RecyclerView>(R.id.rvWallpapers)?.takeIf { it.adapter?.itemCount ?: 0 >= 3 } }
        // Lays the grid out again on every poll, so that rows bound since the previous pass show
        // their titles.
        awaitMain { layOut(grid); visibleTexts(grid).takeIf { it.containsAll(listOf("Morning", "Evening", "Sea", "Hills")) } }
        // Bookmarks wallpaper 2 (Evening, the second row) on the server only. The pull below is
        // what lets the grid learn of it.
        post("manage_bookmark", "userId" to userId, "bookmarkId" to "0", "bookmarkType" to "wallpaper", "uniqueId" to "2")
        pull(home.findViewById<View>(R.id.rvWallpapers).parent as SwipeRefreshLayout)
        awaitMain { layOut(grid); visibleTexts(grid).takeIf { it.size >= 3 } }

        // Taps a row and launches the detail screen with the intent the grid started. It also
        // returns that intent, so a result can later be delivered against it.
        fun openDetail(row: Int): Pair<WallpaperDetailActivity, Intent> {
            grid.getChildAt(row).findViewById<View>(R.id.clWallpaperItem).performClick()
            val started = shadowOf(home).nextStartedActivityForResult.intent
            return launch(WallpaperDetailActivity::class.java, started) to started
        }
        assertEquals(true, openDetail(1).second.getParcelableExtra<Wallpaper>("data")!!.bookmark)
        val (detail, started) = openDetail(0)
        assertEquals("Morning", detail.supportActionBar!!.title)

        shadowOf(detail).clickMenuItem(R.id.bookmark)
        // Evening was already bookmarked, so adding Morning brings the server count to 2.
        awaitMain { bookmarks(userId, "wallpaper").takeIf { it == 2 } }

        shadowOf(detail).clickMenuItem(R.id.download)
        // Without the storage permission, the first download tap only requests it.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(detail).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The grant starts one download (held back until counted).
        val downloads = mutableListOf<Runnable>()
        // Captures each AsyncTask's work instead of running it. This lets the test check that the
        // grant started exactly one download before running it on the real thread pool.
        ShadowPausedAsyncTask.overrideExecutor { downloads += it }
        detail.onRequestPermissionsResult(10, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(1, downloads.size)
        downloads.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute)
        // The saved name pairs the title with its id, so Morning with id 1 gives Morning(1).jpg.
        val file = File(Environment.getExternalStorageDirectory(), "ChasingSacred/Wallpapers/Morning(1).jpg")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        awaitMain { notifications.allNotifications.firstOrNull { shadowOf(it).contentText == "Download finished" } }
        // The file holds the big wallpaper's bytes unchanged, even though its name ends in .jpg.
        assertArrayEquals(media("wallpaper/big/wallpaper1.png"), file.readBytes())

        shadowOf(detail).clickMenuItem(R.id.share)
        val shared = sharedFile(shadowOf(detail).nextStartedActivity)
        assertArrayEquals(file.readBytes(), app.contentResolver.openInputStream(shared)!!.readBytes())

        detail.onBackPressed()
        // Hands the detail screen's result back to home, so Morning should now open as bookmarked.
        shadowOf(home).receiveResult(started, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        assertEquals(true, openDetail(0).second.getParcelableExtra<Wallpaper>("data")!!.bookmark)
    }

    @Test
    fun videoListPlaysBookmarksDownloadsAndSharesAndBookmarksFindTheDownload() {
        val userId = rule.signIn()
        // Bookmarks video 1 before the screen loads, so the first row starts with the filled icon.
        post("manage_bookmark", "userId" to userId, "bookmarkId" to "0", "bookmarkType" to "video", "uniqueId" to "1")
        // Granting the permission up front lets a download start straight from the menu, with no
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Keeps the controller so the home screen can later be paused and resumed, as happens when
        // coming back from the player.
        val screen = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = screen.get()
        open(home, R.id.side_nav_wallpaper)
        val pages = awaitMain { home.findViewById<ViewPager>(R.id.viewPagerWallpaper)?.takeIf { it.adapter != null } }
        // Page 1 of the pager holds the videos.
        pages.currentItem = 1
        val list = awaitMain { home.findViewById<RecyclerView>(R.id.rvVideos)?.takeIf { it.adapter?.itemCount ?: 0 >= 3 } }
        awaitMain { layOut(list); visibleTexts(list).takeIf { it.containsAll(listOf("Welcome", "Prayer", "Psalm 23", "Creation")) } }
        // Lays the list out before each use, since rows may have been rebound since the last look.
        fun row() = list.also { layOut(it) }.getChildAt(0)
        assertTrue(shows(row().findViewById(R.id.ivBookmarkVideo), R.drawable.ic_bookmark_black_fill))

        // Opens the first row's video and reads the URI given to the player. It then tears the
        // player screen down and returns that URI.
        fun play(): Uri {
            row().findViewById<View>(R.id.clVideos).performClick()
            val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, shadowOf(home).nextStartedActivity).setup()
            val exo = player.get().findViewById<SimpleExoPlayerView>(R.id.playerView).player!!
            val uri = exo.mediaSource!!.uri
            // Leaving the video releases its player.
            player.pause().stop().destroy()
            assertTrue(exo.released)
            return uri
        }
        // Before any download, the player streams from the server's media path.
        assertEquals(rule.server.baseUrl.replace("/api/", "/media/video/file/video1.mp4"), play().toString())
        // Back from the video, the videos page is still shown.
        screen.pause().resume()
        // Lets work posted on resume fall due before checking that the pager kept its page.
        passTime(150)
        assertEquals(1, pages.currentItem)

        // Video 1 is bookmarked, so this tap removes the bookmark.
        row().findViewById<View>(R.id.ivBookmarkVideo).performClick()
        awaitMain { bookmarks(userId, "video").takeIf { it == 0 } }
        // The row shows the change once the reply is handled.
        awaitMain { shows(row().findViewById(R.id.ivBookmarkVideo), R.drawable.ic_bookmark_border_black).takeIf { it } }
        row().findViewById<View>(R.id.ivBookmarkVideo).performClick()
        awaitMain { bookmarks(userId, "video").takeIf { it == 1 } }

        // Opens the row's overflow popup and taps an item by its position, with download first and
        // share second. The ListView is either the popup's content itself or that content's first
        // child.
        fun menu(item: Int) {
            row().findViewById<View>(R.id.ivMore).performClick()
            val items = listOf(R.id.videoDownload, R.id.videoShare)
            val window = shadowOf(app).latestPopupWindow!!
            val choices = (window.contentView as? ListView) ?: (window.contentView as ViewGroup).getChildAt(0) as ListView
            choices.performItemClick(null, items.indexOf(item), 0)
        }
        menu(R.id.videoDownload)
        val file = File(Environment.getExternalStorageDirectory(), "ChasingSacred/Videos/Welcome(1).mp4")
        // Waits until the file exists with the server file's full length, so a partly written file
        // does not pass.
        awaitMain { file.takeIf { it.exists() && it.length() == media("video/file/video1.mp4").size.toLong() } }
        // Once the video is downloaded, playing the same row uses a local content URI whose bytes
        // match the file.
        val local = play()
        assertEquals("content", local.scheme)
        assertArrayEquals(file.readBytes(), app.contentResolver.openInputStream(local)!!.readBytes())

        menu(R.id.videoShare)
        // Sharing sends the same content URI that the player received.
        assertEquals(local, sharedFile(shadowOf(home).nextStartedActivity))

        val again = launch(HomeActivity::class.java)
        open(again, R.id.side_nav_bookmarks)
        // Index 5, the last of the six bookmark tabs, is the video tab.
        awaitMain { again.findViewById<ViewPager>(R.id.viewPagerBookmark)?.takeIf { it.adapter != null } }.currentItem = 5
        val saved = awaitMain { again.findViewById<RecyclerView>(R.id.rvBookmarkVideos)?.takeIf { layOut(it); it.childCount >= 1 } }
        saved.getChildAt(0).performClick()
        // The bookmarked video opens with the downloaded file's URI instead of the server's.
        assertEquals(local.toString(), shadowOf(again).nextStartedActivityForResult.intent.getStringExtra("url"))
    }

    @Test
    fun wallpapersLeftAndOpenedAgainAreShown() {
        rule.signIn()
        val home = launch(HomeActivity::class.java)
        open(home, R.id.side_nav_wallpaper)
        awaitMain { home.findViewById<RecyclerView>(R.id.rvWallpapers) }
        open(home, R.id.side_nav_home)
        // Lets the switch to Home settle before coming back, after which the wallpaper grid must
        // load and show again.
        passTime(1000)
        open(home, R.id.side_nav_wallpaper)
        val grid = awaitMain { home.findViewById<RecyclerView>(R.id.rvWallpapers)?.takeIf { it.adapter?.itemCount ?: 0 >= 3 } }
        awaitMain { layOut(grid); visibleTexts(grid).takeIf { it.containsAll(listOf("Morning", "Evening", "Sea")) } }
    }

    @Test
    fun closingHomeJustAfterTheWallpapersShowIsQuiet() {
        rule.signIn()
        val screen = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = screen.get()
        open(home, R.id.side_nav_wallpaper)
        // Advances the clock in 10 ms steps until the wallpaper fragment is resumed, so the screen
        // closes right after the wallpapers show.
        while ((home.supportFragmentManager.findFragmentById(R.id.container) as? WallpaperVideosFragment)?.isResumed != true) passTime(10)
        screen.pause().stop().destroy()
        // The tab change posted on resume falls due after the view is gone.
        passTime(150)
    }

    @Test
    fun videoDownloadsFinishedAfterLeavingOrFailedAreReported() {
        rule.signIn()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val home = launch(HomeActivity::class.java)
        fun videos(): RecyclerView {
            open(home, R.id.side_nav_wallpaper)
            awaitMain { home.findViewById<ViewPager>(R.id.viewPagerWallpaper)?.takeIf { it.adapter != null } }.currentItem = 1
            return awaitMain { home.findViewById<RecyclerView>(R.id.rvVideos)?.takeIf { it.adapter?.itemCount ?: 0 >= 3 } }
        }
        val downloads = mutableListOf<Runnable>()
        // Holds the downloads back so each one can be run after the screen has changed.
        ShadowPausedAsyncTask.overrideExecutor { downloads += it }
        // Taps the row's overflow and then the first popup item, which is the download.
        fun download(list: RecyclerView, row: Int) {
            layOut(list)
            list.getChildAt(row).findViewById<View>(R.id.ivMore).performClick()
            val window = shadowOf(app).latestPopupWindow!!
            ((window.contentView as? ListView) ?: (window.contentView as ViewGroup).getChildAt(0) as ListView).performItemClick(null, 0, 0)
        }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        // Home is shown (the fade out has ended) while the download runs.
        download(videos(), 0)
        open(home, R.id.side_nav_home)
        passTime(1000)
        // Runs the held download on the test thread. Idling the main looper then delivers its
        // finish notification.
        downloads.removeAt(0).run()
        shadowOf(Looper.getMainLooper()).idle()
        // single() also checks that exactly one notification was posted.
        assertEquals("Download finished", shadowOf(notifications.allNotifications.single()).contentText)
        assertTrue(File(Environment.getExternalStorageDirectory(), "ChasingSacred/Videos/Welcome(1).mp4").exists())

        // With the server gone the download fails: it says so and leaves no file.
        val list = videos()
        // Stopping the server makes the next download fail.
        rule.server.stop()
        download(list, 1)
        downloads.removeAt(0).run()
        shows(home, app.getString(R.string.down_failed))
        // Prayer is video 2, so its file would have been named Prayer(2).mp4.
        assertFalse(File(Environment.getExternalStorageDirectory(), "ChasingSacred/Videos/Prayer(2).mp4").exists())
    }

    @Test
    fun wallpaperOpenedFromBookmarksTakesItsStateFromTheBookmarkExtra() {
        rule.signIn()
        // Every extra is a string, in the form a bookmark row sends. A bookmark value of "false"
        // should give the outlined white icon.
        val detail = launch(WallpaperDetailActivity::class.java, Intent(app, WallpaperDetailActivity::class.java)
            .putExtra("title", "Sea").putExtra("url", rule.server.baseUrl.replace("/api/", "/media/wallpaper/thumb/"))
            .putExtra("bookmark", "false").putExtra("fromBookmark", "true").putExtra("position", "0")
            .putExtra("fileName", "wallpaper3.png").putExtra("uniqueId", "3").putExtra("bookmarkId", "0"))
        // The toolbar menu is built after the screen starts, so this waits until the bookmark item
        // exists.
        val icon = awaitMain { detail.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.bookmark)?.icon }
        assertEquals(ContextCompat.getDrawable(app, R.drawable.ic_bookmark_border_white)!!.constantState, icon.constantState)

        // A download the server does not answer is reported as failed and leaves no file.
        rule.server.stop()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(detail).clickMenuItem(R.id.download)
        // Polls every visible text in the window until the failure message appears.
        awaitMain { visibleTexts(detail.window.decorView).takeIf { detail.getString(R.string.down_failed) in it } }
        assertFalse(File(Environment.getExternalStorageDirectory(), "ChasingSacred/Wallpapers/Sea(3).jpg").exists())
    }

    @Test
    fun wallpapersAndVideosSurviveAParcel() {
        val parcel = Parcel.obtain()
        WallpaperVideo("thumb/", "big/", "video/", 3, arrayListOf(Wallpaper().apply { title = "Sea" }),
            arrayListOf(Video().apply { title = "Creation" })).writeToParcel(parcel, 0)
        // Rewinds the parcel so that reading starts where writing began.
        parcel.setDataPosition(0)
        val back = WallpaperVideo.createFromParcel(parcel)
        // Only the titles are checked, for one wallpaper and one video.
        assertEquals(listOf("Sea"), back.wallpaperList.map { it.title })
        assertEquals(listOf("Creation"), back.videoList.map { it.title })
    }
}
