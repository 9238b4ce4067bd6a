/*
 * Shows one wallpaper full screen, lets the user toggle its bookmark on the server, and saves it
 * to external storage or shares it. onCreate reads the launching intent into plain fields, which
 * the menu, the bookmark request and the download then use; the intent may carry a parcelled
 * Wallpaper, bookmark-screen extras or notification extras. A bookmark tap goes through
 * updateBookmarkIcon to updateBookmarkOnServer. That request's callback rewrites the fields, the
 * Wallpaper and a matching cached notification entry, then redraws the icon through the stored
 * menu. Share and download both pass the storage permission check, then reuse an existing file or
 * start WallpaperDownloadTask.
 */
package com.evmedor.sacred.screen

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.evmedor.sacred.ChasingSacred
import com.evmedor.sacred.R
import com.evmedor.sacred.model.Wallpaper
import com.evmedor.sacred.service.NotificationReceiver
import com.evmedor.sacred.utility.TouchImageView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonElement

import app.ui.dialog.LoadingDialog
import app.ui.dialog.listener.DialogCallback

import app.network.request.BookmarkRequest
import app.network.request.CommentCallback
import app.facebook.auth.AnalyticsTracker
import app.facebook.auth.AppPreferences
import app.facebook.auth.NetworkChecker
import app.facebook.auth.emptyIfNull
import app.facebook.auth.MessageHelper.Utils as utils

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL

import retrofit2.Call

/**
 * Implements the EasyPermissions callbacks so that permission results, forwarded from
 * onRequestPermissionsResult, reach onPermissionsDenied and the annotated downloadStart.
 */
class WallpaperDetailActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {
    /**
     * Holds the last bookmark call so onDestroy can cancel it; each tap replaces it with the new
     * request.
     */
    private var wallpaperRequest: Call<JsonElement>? = null

    private var loadingDialog: LoadingDialog? = null

    private var networkHelper: NetworkChecker? = null
    private var sessionManager: AppPreferences? = null

    /**
     * Chosen by the menu just before downloadStart. It is read later, when a download finishes or
     * when the file already exists, to decide between sharing and only reporting.
     */
    var shareAfterDownload: Boolean = false
    /**
     * Copied from bookmarkState when a bookmark request is sent. onBackPressed uses it to decide
     * whether to return the caller's list position.
     */
    private var isBookmarked: Boolean = false
    /**
     * Kept so the bookmark response callback can redraw item 0. That callback dereferences it with
     * !!, so the options menu must exist before a response arrives.
     */
    var globalMenu: Menu? = null
    /**
     * Built in readIntentExtras from a path prefix plus fileName, or taken whole from a
     * notification extra. It stays empty when none of those extras is present.
     */
    private var imageUrl: String = ""
    private var wallpaperTitle: String = ""
    /**
     * Kept as the text "true" or "false" (or empty), not a Boolean. updateBookmarkIcon treats
     * anything other than exactly "true" as not bookmarked.
     */
    private var bookmarkState: String = ""
    private var fileName: String = ""
    /**
     * Sent back to the server to remove a bookmark. It is "0" after an unbookmark response and the
     * server's id after a bookmark response.
     */
    private var bookmarkId: String = ""
    /**
     * The wallpaper id sent in bookmark requests and used in the file name. It is also compared,
     * as a string, with cached notification uniqueIds.
     */
    private var uniqueId: Int = 0

    /// Google Analytics
    private lateinit var firebaseAnalyticsHelper: AnalyticsTracker

    /// Notification Receiver
    private lateinit var notificationReceiver: NotificationReceiver

    /**
     * Only replaced when the intent has a "data" extra; otherwise it stays a default Wallpaper.
     * The bookmark callback updates it, and onBackPressed returns it.
     */
    var wallpaper: Wallpaper = Wallpaper()

    /**
     * The receiver is registered before the intent is read, and onDestroy unregisters it.
     * readIntentExtras must run after the helpers are built, because it dereferences
     * sessionManager with !! and uses the analytics tracker.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //Set flag full screen
        utils.setFullScreen(this)
        setContentView(R.layout.activity_wallpaper_detail)

        networkHelper = NetworkChecker(this)
        sessionManager = AppPreferences(this)
        loadingDialog = LoadingDialog(this)

        //Google Analytics implementation
        firebaseAnalyticsHelper =
                AnalyticsTracker(FirebaseAnalytics.getInstance(this), sessionManager!!)

        //Register broadcast from service class
        notificationReceiver = NotificationReceiver(this)
        registerReceiver(notificationReceiver, IntentFilter("Notification"))

        //Read information from intent
        readIntentExtras()

        onLayoutReady()

    }

    /**
     * Fills the title, file name, id and bookmark fields from one of three launch shapes. It then
     * marks a notification read, builds imageUrl, sets up the toolbar, logs a screen event and
     * starts the image load.
     */
    private fun readIntentExtras() {
        // Get the intent that started this activity
        if (intent.hasExtra("data")) {
            // Every !! here throws if the parcelled Wallpaper or its title, photo or id is null.
            // bookmark and bookmarkId go through toString, so a null becomes the text "null".
            wallpaper = intent.getParcelableExtra<Wallpaper>("data")!!
            wallpaperTitle = wallpaper.title!!
            bookmarkState = wallpaper.bookmark.toString()
            fileName = wallpaper.photo!!
            uniqueId = wallpaper.id!!
            bookmarkId = wallpaper.bookmarkId.toString()
        } else {
            // Bookmark-list launches pass every value as a string extra. Integer.parseInt throws
            // NumberFormatException if "uniqueId" is missing or not numeric.
            if (intent.hasExtra("fromBookmark")) {
                wallpaperTitle = intent.getStringExtra("title").emptyIfNull()
                bookmarkState = intent.getStringExtra("bookmark").emptyIfNull()
                fileName = intent.getStringExtra("fileName").emptyIfNull()
                uniqueId = Integer.parseInt(intent.getStringExtra("uniqueId")!!)
                bookmarkId = intent.getStringExtra("bookmarkId").emptyIfNull()
            } else {
                // Notification launches carry no photo name, so fileName is set to the title.
                // downloadWallpaper only proceeds when that title is non-empty.
                wallpaperTitle = intent.getStringExtra("title").emptyIfNull()
                uniqueId = Integer.parseInt(intent.getStringExtra("uniqueId")!!)
                intent.getStringExtra("notificationId").emptyIfNull()
                fileName = wallpaperTitle

                bookmarkId = intent.getStringExtra("bookmarkId").emptyIfNull()
                bookmarkState = intent.getStringExtra("bookmark").emptyIfNull()

                // When the notification carried no bookmark id, the values are taken from the
                // first cached notification, but only if its uniqueId equals this wallpaper's id.
                // Later entries are not searched here.
                if (bookmarkId.isBlank()) {
                    if (ChasingSacred.masterModel.notificationList.size > 0) {
                        if (ChasingSacred.masterModel.notificationList.size > 0) {
                            if (uniqueId.toString() == ChasingSacred.masterModel.notificationList[0].uniqueId) {
                                bookmarkId =
                                        ChasingSacred.masterModel.notificationList[0].notificationData?.bookmarkId.emptyIfNull()
                                bookmarkState =
                                        ChasingSacred.masterModel.notificationList[0].notificationData?.bookmark.emptyIfNull()
                            }
                        }
                    }
                }
            }
        }

        // Runs for any launch that has both extras, including the parcelled and bookmark paths.
        // The userId, notification id and uniqueId fall back to empty text when absent.
        if (intent.hasExtra("notificationId") && intent.hasExtra("uniqueId")) {
            utils.markNotificationRead(
                    this,
                    sessionManager!!.userId.emptyIfNull(),
                    intent.getStringExtra("notificationId").emptyIfNull(),
                    "wallpaperNotification",
                    intent.getStringExtra("uniqueId").emptyIfNull(),
                    1
            )
        }

        // The first matching extra wins. For example, a "bigPath" of "wall/big/" with fileName
        // "dawn.jpg" gives "wall/big/dawn.jpg". "notificationImage" is used as the full address,
        // with no file name appended.
        if (intent.hasExtra("bigPath")) {
            imageUrl = intent.getStringExtra("bigPath") + fileName
        } else if (intent.hasExtra("url")) {
            imageUrl = intent.getStringExtra("url") + fileName
        } else if (intent.hasExtra("notificationImage")) {
            imageUrl = intent.extras!!["notificationImage"]!!.toString().emptyIfNull()
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar: ActionBar? = supportActionBar
        supportActionBar?.let { it ->
            it.title = "$wallpaperTitle"
        }
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeAsUpIndicator(R.drawable.ic_back_white)

        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })

        toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleAppearanceCollapse)


        // Logs one screen-view event per launch with the wallpaper title as its value.
        firebaseAnalyticsHelper.logEvent(
                "Android_Chasing_Detail_Screens",
                "Wallpapers",
                wallpaperTitle
        )

        // Shows the app logo until the image arrives. With an empty imageUrl, Glide has nothing to
        // load.
        Glide.with(this).load(imageUrl).placeholder(R.drawable.img_logo)
                .into(findViewById<TouchImageView>(R.id.imageWallpaper))

    }

    private fun onLayoutReady() {

    }

    /**
     * Returns the launching intent itself as the result, now carrying the current Wallpaper. The
     * position extra is passed on only if a bookmark request was sent while the state was "true"
     * and the caller supplied a position; otherwise it is empty.
     */
    override fun onBackPressed() {
        val pos: String?
        if (isBookmarked && intent.hasExtra("position")) {
            pos = intent.getStringExtra("position")
        } else {
            pos = ""
        }
        intent.putExtra("data", wallpaper).putExtra("position", pos)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Assumes the bookmark entry is item 0 of the inflated menu. updateBookmarkIcon ignores any
     * item whose id is not R.id.bookmark, so another item there would just leave the icon unset.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_wallpaper_detail, menu)

        val bookmarkMenu = menu!!.getItem(0)

        updateBookmarkIcon(bookmarkMenu, false)
        globalMenu = menu
        return true
    }

    /**
     * Returns true for every item, so no selection is passed on to the superclass. Share and
     * download differ only in the shareAfterDownload flag set before downloadStart.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.bookmark -> {
                updateBookmarkIcon(item, true)
            }
            R.id.share -> {
                firebaseAnalyticsHelper.logEvent(
                        FirebaseAnalytics.Event.SHARE,
                        "Wallpapers",
                        wallpaperTitle
                )
                shareAfterDownload = true
                downloadStart()
            }
            R.id.download -> {
                shareAfterDownload = false
                downloadStart()
            }

        }

        return true
    }

    /**
     * Draws the filled or outlined icon for the current bookmarkState. With makeServerCall set, it
     * also sends the opposite action. When bookmarked it sends the stored bookmarkId, and when not
     * bookmarked it sends "0". The icon itself only changes later, when the response callback
     * calls this method again without a server call.
     */
    private fun updateBookmarkIcon(item: MenuItem, makeServerCall: Boolean) {
        when (item.itemId) {
            R.id.bookmark -> {
                if (bookmarkState == "true") {
                    item.icon = ContextCompat.getDrawable(this, R.drawable.ic_bookmark_white_fill)
                    if (makeServerCall) {
                        if (networkHelper!!.isConnected()) {
                            updateBookmarkOnServer(bookmarkId)
                            // Records the state as it was before the request, since bookmarkState
                            // only changes in the response callback.
                            isBookmarked = java.lang.Boolean.parseBoolean(bookmarkState)
                        } else {
                            utils.showErrorSnackbar(
                                    this,
                                    findViewById<ConstraintLayout>(R.id.layoutRootView),
                                    getString(R.string.err_no_connection)
                            )
                        }
                    }
                } else {
                    item.icon = ContextCompat.getDrawable(this, R.drawable.ic_bookmark_border_white)
                    if (makeServerCall) {
                        if (networkHelper!!.isConnected()) {
                            updateBookmarkOnServer("0")
                            isBookmarked = java.lang.Boolean.parseBoolean(bookmarkState)
                        } else {
                            utils.showErrorSnackbar(
                                    this,
                                    findViewById<ConstraintLayout>(R.id.layoutRootView),
                                    getString(R.string.err_no_connection)
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the bookmark value for this user and wallpaper as an asynchronous request and keeps
     * the call in wallpaperRequest. The user id is dereferenced with !!, so a missing session
     * throws before anything is sent.
     */
    private fun updateBookmarkOnServer(value: String) {
        wallpaperRequest = BookmarkRequest(
                this,
                sessionManager?.userId!!,
                value,
                "wallpaper",
                uniqueId.toString(),
                object : CommentCallback {
                    // The response body must be a JSON object with a string "message" field.
                    // Otherwise asJsonObject or asString throws inside the callback.
                    override fun onSuccess(status: Int, responseDataValues: JsonElement?) {
                        if (responseDataValues != null) {
                            // status 0 carries an error message from the server and 1 means
                            // success. Other counts and a null body are ignored.
                            when (status) {
                                0 -> {
                                    loadingDialog?.dismiss()
                                    loadingDialog?.setOnDismissCallback(object : DialogCallback {
                                        override fun onDismissed(dialog: LoadingDialog) {
                                            utils.showErrorSnackbar(
                                                    this@WallpaperDetailActivity,
                                                    findViewById<ConstraintLayout>(R.id.layoutRootView),
                                                    responseDataValues.asJsonObject["message"].asString
                                            )
                                        }
                                    })
                                }
                                1 -> {

                                    // A returned "bookmarkId" means the wallpaper is now
                                    // bookmarked; its absence means it was removed. Both branches
                                    // update the Wallpaper, the plain fields and the cache in the
                                    // same way, so all three agree.
                                    if (responseDataValues.asJsonObject.has("bookmarkId")) {
                                        wallpaper.bookmarkId = responseDataValues.asJsonObject["bookmarkId"].asInt
                                        wallpaper.bookmark = true

                                        // The same JSON value is read as an Int for the Wallpaper
                                        // and as a String for the field, so it must be numeric.
                                        bookmarkId =
                                                responseDataValues.asJsonObject["bookmarkId"].asString
                                        bookmarkState = "true"

                                        try {
                                            if (ChasingSacred.masterModel.notificationList.size > 0) {
                                                // Stops at the first cached notification whose
                                                // uniqueId matches. This lets a later launch from
                                                // that notification pick up the new bookmark state
                                                // in readIntentExtras.
                                                for (i in 0 until ChasingSacred.masterModel.notificationList.size) {
                                                    if (uniqueId.toString() == ChasingSacred.masterModel.notificationList[i].uniqueId) {
                                                        ChasingSacred.masterModel.notificationList[i].notificationData?.bookmarkId =
                                                                bookmarkId
                                                        ChasingSacred.masterModel.notificationList[i].notificationData?.bookmark =
                                                                bookmarkState
                                                        break
                                                    }
                                                }
                                            }
                                        } catch (e: Exception) {
                                            // Failures while syncing the notification cache are ignored
                                        }
                                    } else {
                                        // After removal, the bookmark id becomes 0 and "0", the
                                        // same value updateBookmarkIcon sends when bookmarking.
                                        wallpaper.bookmarkId = 0
                                        wallpaper.bookmark = false

                                        bookmarkId = "0"
                                        bookmarkState = "false"

                                        try {
                                            if (ChasingSacred.masterModel.notificationList.size > 0) {
                                                for (i in 0 until ChasingSacred.masterModel.notificationList.size) {
                                                    if (uniqueId.toString() == ChasingSacred.masterModel.notificationList[i].uniqueId) {
                                                        ChasingSacred.masterModel.notificationList[i].notificationData?.bookmarkId =
                                                                bookmarkId
                                                        ChasingSacred.masterModel.notificationList[i].notificationData?.bookmark =
                                                                bookmarkState
                                                        break
                                                    }
                                                }
                                            }
                                        } catch (e: Exception) {
                                            // Failures while syncing the notification cache are ignored
                                        }

                                    }

                                    // Redraws the icon from the new bookmarkState without a server
                                    // call, so the tap does not loop.
                                    updateBookmarkIcon(globalMenu!!.getItem(0), false)

                                    // Success
                                    utils.showSuccessSnackbar(
                                            this@WallpaperDetailActivity,
                                            findViewById<ConstraintLayout>(R.id.layoutRootView),
                                            responseDataValues.asJsonObject["message"].asString
                                    )
                                }
                            }
                        }
                    }

                    // Transport or server failures show a generic error. None of the bookmark
                    // fields change, so the icon keeps its old state.
                    override fun onFailed(status: Int, responseDataValues: JsonElement?) {
                        loadingDialog?.dismiss()
                        loadingDialog?.setOnDismissCallback(object : DialogCallback {
                            override fun onDismissed(dialog: LoadingDialog) {
                                utils.showErrorSnackbar(
                                        this@WallpaperDetailActivity,
                                        findViewById<ConstraintLayout>(R.id.layoutRootView),
                                        getString(R.string.err_message)
                                )
                            }
                        })
                    }
                }).enqueue()
    }

    /**
     * EasyPermissions calls this method again after request code 10 is granted, so the code in the
     * annotation and in requestPermissions must match, and the method must take no arguments.
     */
    @AfterPermissionGranted(10)
    private fun downloadStart() {
        if (hasStoragePermission()) {
            downloadWallpaper()
        } else {
            // Shows the rationale text and asks for write access. The result comes back through
            // onRequestPermissionsResult.
            EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.rationale_storage),
                    10,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }
    }

    fun hasStoragePermission(): Boolean {
        return EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Only the "permanently denied" case is handled. A plain denial does nothing, and the next tap
     * asks again.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {

        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            Snackbar.make(
                    findViewById<ConstraintLayout>(R.id.layoutRootView),
                    R.string.permission_attach_file_rationale,
                    Snackbar.LENGTH_INDEFINITE
            )
                    .apply {
                        view.setBackgroundColor(
                                ContextCompat.getColor(
                                        this@WallpaperDetailActivity,
                                        R.color.colorPrimary
                                )
                        )
                        view.findViewById<TextView>(R.id.snackbar_text).setTextColor(
                                ContextCompat.getColor(
                                        this@WallpaperDetailActivity,
                                        R.color.white
                                )
                        )
                        setActionTextColor(ContextCompat.getColor(this@WallpaperDetailActivity, R.color.white))
                        // The OK action opens this app's system settings page so the user can
                        // grant storage access by hand. It is started with request code 9.
                        setAction(R.string.ok, object : View.OnClickListener {
                            override fun onClick(view: View) {
                                val intent =
                                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                val uri =
                                        Uri.fromParts("package", packageName, null)
                                intent.data = uri
                                startActivityForResult(intent, 9)
                            }
                        })
                        show()
                    }
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * An empty fileName means the launch gave no photo or title, so nothing is saved. An existing
     * file at the computed path is shared or reported as already downloaded instead of being
     * fetched again.
     */
    private fun downloadWallpaper() {
        if (fileName != "") {
            val filePath = getWallpaperFilePath()
            val file = File(filePath)

            if (file.exists()) {
                if (shareAfterDownload) {
                    val shareIntent = Intent()
                    shareIntent.action = Intent.ACTION_SEND
                    // FileProvider.getUriForFile throws IllegalArgumentException unless a provider
                    // with this authority is declared and its paths cover the Wallpapers folder.
                    // The read-grant flag lets the receiving app open the content URI.
                    val photoURI = FileProvider.getUriForFile(
                            this@WallpaperDetailActivity,
                            applicationContext.packageName + ".provider",
                            file
                    )
                    shareIntent.type = contentResolver.getType(photoURI)
                    shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivity(shareIntent)
                } else {
                    utils.showSuccessSnackbar(
                            this@WallpaperDetailActivity,
                            findViewById<ConstraintLayout>(R.id.layoutRootView),
                            getString(R.string.already_downloaded_wall)
                    )
                }
            } else if (!file.exists()) {
                // Passes the destination path and the source address as the task's two parameters,
                // in that order.
                WallpaperDownloadTask().execute(filePath, imageUrl)
            }
        } else {
            utils.showErrorSnackbar(
                    this@WallpaperDetailActivity,
                    findViewById<ConstraintLayout>(R.id.layoutRootView),
                    getString(R.string.unable_download_wallpaper_message)
            )
        }
    }

    /**
     * Creates the ChasingSacred/Wallpapers folders under external storage if needed; the mkdirs
     * results are not checked. The name is the title plus the id in brackets, with path separators
     * replaced. For example, title "Dawn/Dusk" with id 42 becomes "Dawn_Dusk(42).jpg".
     */
    fun getWallpaperFilePath(): String {
        val folder = File(Environment.getExternalStorageDirectory().path + "/ChasingSacred/")
        folder.mkdirs()
        val folderPath = Environment.getExternalStorageDirectory().path + "/ChasingSacred/"

        val folderWall = File(folderPath + "Wallpapers/")
        folderWall.mkdirs()

        val wallpaperFileName = "$wallpaperTitle($uniqueId).jpg".replace(File.separatorChar, '_')
        return folderPath + "Wallpapers/" + wallpaperFileName
    }


    /**
     * Notification channels exist only from API 26, so older versions skip this. The channel id is
     * the same resource string the task's builder uses.
     */
    fun createDownloadChannel(notificationManager: NotificationManager) {
        // Set the Notification Channel for the Notification Manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                    getString(R.string.notifix_channel_id_other),
                    getString(R.string.notifix_channel_name_other),
                    NotificationManager.IMPORTANCE_HIGH
            ) // Channel ID
            notificationChannel.description = getString(R.string.notifix_channel_desc_other) // Channel description

            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    /**
     * Copies the image to the file on a background thread and shows progress and completion in a
     * notification. Being an inner class, it reads and calls the activity's fields and methods
     * directly.
     */
    inner class WallpaperDownloadTask : AsyncTask<String?, String?, String?>() {
        private var progress = 0
        private var filePath: String = ""


        /**
         * May be null by type; each use below dereferences it with !!.
         */
        private val notificationManager =
                ContextCompat.getSystemService(this@WallpaperDetailActivity, NotificationManager::class.java)
        private val notificationBuilder =
                NotificationCompat.Builder(
                        this@WallpaperDetailActivity, getString(
                        R.string.notifix_channel_id_other
                )
                )
        /**
         * Fixed, so the progress notification and the finished notification of one download
         * replace each other, and a later download reuses the same slot.
         */
        private var notificationId = 10
        private val ringtoneUri =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        /**
         * Returns null in every case. Success or failure is signalled only by whether cancel was
         * called, which decides between onPostExecute and onCancelled.
         */
        override fun doInBackground(vararg params: String?): String? {

            try {
                filePath = params[0]!!
                // Opening the output creates or truncates the file before any network access. That
                // is why the catch below deletes the path on failure.
                val fileOutputStream = FileOutputStream(params[0])
                try {
                    val url = URL(params[1])
                    val urlConnection = url.openConnection()
                    urlConnection.connect()

                    val outputStream = BufferedOutputStream(fileOutputStream)
                    // The copy reads from a fresh url.openStream(). The connection opened above is
                    // only used for connect().
                    val inputStream = BufferedInputStream(url.openStream(), 8192)

                    // Read bytes to the Buffer until there is nothing more to read(-1).
                    val data = ByteArray(1024)

                    var total = 0

                    // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
                    while (true) {
                        val count = inputStream.read(data)
                        if (count == -1) {
                            break
                        }
                        outputStream.write(data, 0, count)
                        total += count

                        progress = (total.toFloat() / count * 100).toInt()


                        // Each chunk triggers onProgressUpdate on the main thread. That handler
                        // shows an indeterminate bar and does not read the published value.
                        publishProgress(progress.toString())
                    }
                    outputStream.flush()
                } finally {
                    // Forces the written bytes to storage before the method returns, whether or
                    // not the copy threw.
                    fileOutputStream.fd.sync()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // A failed copy leaves no partial file behind, and onCancelled reports it.
                File(filePath).delete()
                cancel(false)
            }
            return null
        }

        /**
         * AsyncTask calls this instead of onPostExecute once cancel has been called, so a failed
         * copy shows only the error snackbar and no completion notification.
         */
        override fun onCancelled(result: String?) {
            super.onCancelled(result)
            utils.showErrorSnackbar(
                    this@WallpaperDetailActivity,
                    findViewById<ConstraintLayout>(
                            R.id.layoutRootView
                    ),
                    getString(R.string.down_failed)
            )
        }

        /**
         * Runs on the main thread after a copy that did not throw. It reports success, then shares
         * the file if the menu asked for it, then swaps the progress notification for a finished
         * one.
         */
        override fun onPostExecute(result: String?) {
            utils.showSuccessSnackbar(
                    this@WallpaperDetailActivity,
                    findViewById<ConstraintLayout>(
                            R.id.layoutRootView
                    ),
                    getString(R.string.wall_down_success)
            )
            if (shareAfterDownload) {
                val file = File(filePath)
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                val photoURI = FileProvider.getUriForFile(
                        this@WallpaperDetailActivity,
                        applicationContext.packageName + ".provider",
                        file
                )
                shareIntent.type = contentResolver.getType(photoURI)
                shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(shareIntent)
            }

            // Deletes the channel and creates it again right away, so the finished notification is
            // posted to a channel with the same id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager!!.deleteNotificationChannel(getString(R.string.notifix_channel_id_other))
            }

            createDownloadChannel(notificationManager!!)

            notificationBuilder.setSmallIcon(R.drawable.ic_notification_logo)
            notificationBuilder.setContentTitle("Download")
            notificationBuilder.setContentText("Download finished")
            notificationBuilder.setProgress(0, 0, false)
            notificationBuilder.setOngoing(false)
            notificationBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            notificationBuilder.setAutoCancel(true).setLargeIcon(
                    BitmapFactory.decodeResource(
                            this@WallpaperDetailActivity.resources,
                            R.mipmap.ic_launcher
                    )
            )
            notificationBuilder.setSound(ringtoneUri)
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
            notificationBuilder.setOnlyAlertOnce(true)
            notificationManager!!.notify(notificationId, notificationBuilder.build())
        }

        /**
         * Rebuilds the ongoing notification for every chunk. setOnlyAlertOnce keeps the sound from
         * repeating on each update.
         */
        override fun onProgressUpdate(vararg values: String?) {
            notificationBuilder.setSmallIcon(R.drawable.ic_download_grey)
            notificationBuilder.setContentTitle("Download")
            notificationBuilder.setContentText("Download in progress")
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
            notificationBuilder.setOngoing(true)
            notificationBuilder.setLargeIcon(
                    BitmapFactory.decodeResource(
                            this@WallpaperDetailActivity.resources,
                            R.mipmap.ic_launcher
                    )
            )
            notificationBuilder.setAutoCancel(true)
            notificationBuilder.setSound(ringtoneUri)
            notificationBuilder.setOnlyAlertOnce(true)
            notificationBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            notificationBuilder.setProgress(100, 0, true)
            notificationManager!!.notify(notificationId, notificationBuilder.build())
            super.onProgressUpdate(*values)
        }

        /**
         * Creates the channel before the first progress notification is posted on it.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            createDownloadChannel(notificationManager!!)
        }

    }

    /**
     * Cancelling the stored call stops a pending bookmark request for this activity. A running
     * download task is not stopped here.
     */
    override fun onDestroy() {
        try {
            unregisterReceiver(notificationReceiver)
        } catch (e: Exception) {
            // The receiver may not be registered
        }
        wallpaperRequest?.cancel()
        super.onDestroy()
    }
}
