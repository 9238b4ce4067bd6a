/*
 * Shows a paged list of videos from the server and lets the user play, bookmark, download or share
 * each one. setupViews builds the list and asks for the first page with lastVideoId "0". Each
 * reply adds to wallpaperVideo.videoList, sets lastVideoId and hasMore, and loadNextPage then uses
 * them to ask for the next page. refreshVideos sets lastVideoId back to "0", so the next reply
 * clears the list first. Download and share go through downloadStart, the storage-permission
 * check, downloadVideo and DownloadTask, which shows notifications and can then open the share
 * sheet.
 */
package app.account

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.evmedor.sacred.R
import com.evmedor.sacred.adapter.VideoAdapter
import com.evmedor.sacred.model.Video
import com.evmedor.sacred.model.WallpaperVideo
import com.evmedor.sacred.screen.VideoPlayerActivity
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonElement

import com.evmedor.sacred.R.id as ViewIds
import app.network.request.BookmarkRequest
import app.network.request.CommentCallback
import app.network.request.VideoListRequest
import app.facebook.auth.AnalyticsTracker
import app.facebook.auth.AppPreferences
import app.facebook.auth.MessageHelper
import app.facebook.auth.NetworkChecker
import app.facebook.auth.emptyIfNull

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL

import retrofit2.Call

class VideoListFragment : Fragment(), VideoAdapter.OnVideoClickListener, EasyPermissions.PermissionCallbacks {
  /**
   * True while the last page held at least `limit` items. loadMoreVideos asks for another page
   * only while it is set.
   */
  private var hasMore = false
  private lateinit var adapter: VideoAdapter
  private lateinit var networkHelper: NetworkChecker
  private var sessionManager: AppPreferences? = null
  /**
   * Item chosen in the popup menu. downloadStart takes no argument and EasyPermissions may run it
   * again after a grant, so the position is kept here.
   */
  private var selectedPosition = 0
  /**
   * Latest list or bookmark request. refreshVideos cancels it if it has already been executed.
   */
  private var videoCall: Call<JsonElement>? = null
  /**
   * Shared state for the list: base URLs, the page limit and the videos shown. fetchVideos and
   * sendBookmark change it in place before they notify the adapter.
   */
  private var wallpaperVideo = WallpaperVideo()
  /**
   * Id of the last video received, sent as the paging cursor. "0" means the first page, and
   * fetchVideos then clears the list.
   */
  private var lastVideoId = "0"
  /**
   * Read by downloadVideo and by DownloadTask when a download ends. A menu choice made during a
   * download therefore decides whether the finished file is shared.
   */
  var shareAfterDownload = false
  private lateinit var analyticsHelper: AnalyticsTracker

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(
      R.layout.fragment_videos,
      container, false
    )
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setupViews()
    setupSwipeRefresh()
  }

  /**
   * A pull-to-refresh gesture reloads from the first page.
   */
  fun setupSwipeRefresh() {
    requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)
      .setOnRefreshListener {
        refreshVideos()
      }
  }

  /**
   * Ends a load. It shows message as a toast on failure and hides the loading indicators. The text
   * is ignored on success.
   */
  fun showResult(
    isSuccess: Boolean, isRefresh: Boolean, isLoadMore: Boolean,
    message: String
  ) {
    if (!isSuccess) Toast.makeText(
      requireContext(),
      message,
      Toast.LENGTH_SHORT
    )
      .show()

    // When the list is still empty after a refresh or a load-more, the footer progress bar is
    // taken out of its container. In both branches a refresh also stops the swipe spinner.
    if (wallpaperVideo.videoList.size == 0) {
      if (isLoadMore || isRefresh) {
        if (view?.findViewById<LinearLayout>(ViewIds.progressContainer) != null
          && view?.findViewById<ProgressBar>(ViewIds.progressBar) != null
        ) {
          requireView().findViewById<LinearLayout>(ViewIds.progressContainer)
            .removeView(requireView().findViewById<ProgressBar>(ViewIds.progressBar))
        }
      }

      if (isRefresh && view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh) != null) {
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)
          .setRefreshing(false)
      }
    } else {
      if (isRefresh && view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh) != null) {
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)
          .setRefreshing(false)
      }
    }
  }

  /**
   * Reloads from the start. The list stays on screen until the first page arrives, because
   * fetchVideos clears it only on success.
   */
  private fun refreshVideos() {
    val call = videoCall
    // A request that has already run is cancelled so its late reply can't add items after the
    // reset. Its footer progress bar is removed too.
    if (call != null && call.isExecuted) {
      call.cancel()
      if (view?.findViewById<LinearLayout>(ViewIds.progressContainer) != null
        && view?.findViewById<ProgressBar>(ViewIds.progressBar) != null
      ) {
        requireView().findViewById<LinearLayout>(ViewIds.progressContainer)
          .removeView(requireView().findViewById<ProgressBar>(ViewIds.progressBar))
      }
    }

    MessageHelper.showMessageOrList(
      wallpaperVideo.videoList.size,
      requireView().findViewById(ViewIds.emptyText),
      requireView().findViewById(ViewIds.rvVideos),
      getString(R.string.please_wait_)
    )
    // Resetting the cursor makes fetchVideos clear the list when the reply comes back.
    lastVideoId = "0"
    requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)
      .setRefreshing(true)

    if (networkHelper.isConnected()) {
      fetchVideos(
        lastId = lastVideoId,
        isRefresh = true,
        isLoadMore = false
      )
    } else {
      // With no connection the spinner is stopped right away, because no reply will come to stop
      // it.
      requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)
        .setRefreshing(false)
      MessageHelper.showErrorSnackbar(
        requireContext(),
        requireView().findViewById(ViewIds.rvVideos), getString(R.string.err_no_connection)
      )
    }
  }

  /**
   * Builds the local path used both to check for and to write a downloaded file. It creates the
   * folders on every call, including when onVideoClick only checks whether a file exists.
   */
  fun getVideoFilePath(position: Int): String {
    File(Environment.getExternalStorageDirectory().path + "/ChasingSacred/").mkdirs()
    val rootFolder = Environment.getExternalStorageDirectory().path + "/ChasingSacred/"
    File(rootFolder + "Videos/").mkdirs()
    // The name is title(id).extension with '/' replaced by '_'. For title "a/b", id 7 and
    // extension "mp4" this gives "a_b(7).mp4" under <external storage>/ChasingSacred/Videos/.
    val fileName = (wallpaperVideo.videoList[position].title +
        "(" + wallpaperVideo.videoList[position].id.toString() + ").${wallpaperVideo.videoList[position].extension}")
      .replace('/', '_')
      .replace(File.separatorChar, '_')
    return rootFolder + "Videos/" + fileName
  }

  /**
   * Channels only exist from API 26 (O). Earlier versions skip this and the builder's channel id
   * has no effect there.
   */
  fun createNotificationChannel(notificationManager: NotificationManager) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(
        getString(R.string.notifix_channel_id_other),
        getString(R.string.notifix_channel_name_other), NotificationManager.IMPORTANCE_HIGH
      )

      channel.description = getString(R.string.notifix_channel_desc_other)
      notificationManager.createNotificationChannel(channel)
    }
  }

  /**
   * Shows an error for an item with an empty video field. A file already on disk is shared or
   * reported without another download. Otherwise DownloadTask gets the target path and the full
   * URL, built from the base videoUrl plus the item's video field.
   */
  fun downloadVideo(position: Int) {
    if (wallpaperVideo.videoList[position].video != "") {
      val fileName = getVideoFilePath(position)
      val f = File(fileName)
      if (f.exists()) {
        if (shareAfterDownload) {
          // The file is passed to the share sheet as a FileProvider content URI with read
          // permission granted, not as a raw file path. Its MIME type comes from the content
          // resolver.
          val share = Intent()
          share.action = Intent.ACTION_SEND
          val uri =
            FileProvider.getUriForFile(requireContext(), requireContext().applicationContext.packageName + ".provider", f)
          share.type = requireContext().contentResolver.getType(uri)
          share.putExtra(Intent.EXTRA_STREAM, uri)
          share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          startActivity(share)
        } else MessageHelper.showSuccessSnackbar(
          requireContext(),
          requireView().findViewById(ViewIds.layoutRootView),
          getString(R.string.already_downloaded_video)
        )
      } else if (!f.exists()) {
        val downloadTask = DownloadTask()
        downloadTask.execute(
          fileName, wallpaperVideo.videoUrl +
              wallpaperVideo.videoList[position].video
        )
      }
    } else MessageHelper.showErrorSnackbar(
      requireContext(),
      requireView().findViewById(ViewIds.layoutRootView),
      getString(R.string.unable_download_video_message)
    )
  }

  /**
   * Downloads write under the external storage, which is why this permission is checked.
   */
  fun hasStoragePermission(): Boolean {
    return EasyPermissions.hasPermissions(
      requireContext(),
      Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
  }

  /**
   * Order matters here. networkHelper and sessionManager must be set before fetchVideos, which
   * reads sessionManager!!.userId. The layout manager and adapter must be in place before any
   * reply calls notifyDataSetChanged.
   */
  fun setupViews() {
    networkHelper = NetworkChecker(requireContext())
    sessionManager = AppPreferences(requireContext())
    val firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
    analyticsHelper = AnalyticsTracker(firebaseAnalytics, sessionManager!!)

    requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)
      .setColorSchemeResources(R.color.primary)

    MessageHelper.showMessageOrList(
      wallpaperVideo.videoList.size,
      requireView().findViewById(ViewIds.emptyText),
      requireView().findViewById(ViewIds.rvVideos),
      getString(R.string.please_wait_)
    )
    requireView().findViewById<RecyclerView>(ViewIds.rvVideos).layoutManager =
      LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
    // The fragment is passed in as the click listener, so onVideoClick, onMoreClick and
    // onBookmarkClick get the row's position.
    adapter = VideoAdapter(requireContext(), this, this, wallpaperVideo)
    requireView().findViewById<RecyclerView>(ViewIds.rvVideos).adapter = adapter

    // The first load uses lastVideoId as it stands, "0" on a new fragment, so this is a first-page
    // request.
    if (networkHelper.isConnected())
      fetchVideos(
        lastId = lastVideoId,
        isRefresh = false,
        isLoadMore = false
      )
    else MessageHelper.showErrorSnackbar(
      requireContext(),
      requireView().findViewById(ViewIds.layoutRootView),
      getString(R.string.err_no_connection)
    )
  }

  /**
   * Asks for the page after lastVideoId, which is the id of the last item of the previous page.
   */
  fun loadNextPage() {
    if (networkHelper.isConnected())
      fetchVideos(lastId = lastVideoId, isRefresh = false, isLoadMore = true)
    else MessageHelper.showErrorSnackbar(
      requireContext(),
      requireView().findViewById(ViewIds.rvVideos),
      getString(R.string.err_no_connection)
    )
  }

  /**
   * Sends the item's current bookmarkId with its id and the type "video". The result of enqueue is
   * stored in videoCall, the same field refreshVideos may cancel.
   */
  fun sendBookmark(position: Int) {
    videoCall = BookmarkRequest(
      requireContext(),
      sessionManager?.userId!!, wallpaperVideo.videoList[position].bookmarkId.toString(),
      "video", wallpaperVideo.videoList[position].id.toString(), object :
        CommentCallback {
        override fun onSuccess(status: Int, response: JsonElement?) {
          // A reply that arrives after the view is gone is dropped, because the snackbar and
          // adapter calls need the view.
          if (view == null) return
          if (response != null) {
            // Status 0 shows the server's message. Status 1 changes the item. Any other status, or
            // a null response, does nothing.
            when (status) {
              0 -> {
                MessageHelper.showErrorSnackbar(
                  requireContext(),
                  requireView().findViewById(ViewIds.layoutRootView),
                  response.asJsonObject.get("message").asString
                )
              }

              1 -> {
                // On status 1 the reply decides the new state. A bookmarkId such as 42 marks the
                // item bookmarked with id 42. A reply without one is taken as removal, setting id
                // 0 and bookmark false.
                if (response.asJsonObject.has("bookmarkId")) {
                  wallpaperVideo.videoList[position].bookmarkId = response.asJsonObject.get("bookmarkId").asInt
                  wallpaperVideo.videoList[position].bookmark = true
                } else {
                  wallpaperVideo.videoList[position].bookmarkId = 0
                  wallpaperVideo.videoList[position].bookmark = false
                }

                adapter.updateList(wallpaperVideo.videoList)
                adapter.notifyDataSetChanged()

                MessageHelper.showSuccessSnackbar(
                  requireContext(),
                  requireView().findViewById(ViewIds.layoutRootView),
                  response.asJsonObject.get("message").asString
                )
              }
            }
          }
        }

        override fun onFailed(status: Int, response: JsonElement?) {
          if (view == null) return
          MessageHelper.showErrorSnackbar(
            requireContext(),
            requireView().findViewById(ViewIds.layoutRootView),
            getString(R.string.err_message)
          )
        }
      }
    ).enqueue()
  }

  // Loads the next page while more videos are available, otherwise hides the progress bar.
  fun loadMoreVideos() {
    if (hasMore) {
      loadNextPage()
    } else {
      if (view?.findViewById<LinearLayout>(ViewIds.progressContainer) != null
        && view?.findViewById<ProgressBar>(ViewIds.progressBar) != null
      ) {
        requireView().findViewById<LinearLayout>(ViewIds.progressContainer)
          .removeView(requireView().findViewById<ProgressBar>(ViewIds.progressBar))
      }
    }
  }

  /**
   * Loads one page after lastId and reports through showResult. isRefresh and isLoadMore only tell
   * showResult which indicators to reset.
   */
  fun fetchVideos(lastId: String, isRefresh: Boolean, isLoadMore: Boolean) {
    videoCall = VideoListRequest(
      requireContext(),
      sessionManager?.userId!!,
      lastId, object : CommentCallback {
        override fun onSuccess(status: Int, response: JsonElement?) {
          // A reply that comes after the fragment lost its view is dropped; the next
          // onViewCreated asks again.
          if (view == null) return
          if (response != null) {
            when (status) {
              0 -> {
                showResult(
                  false, isRefresh, isLoadMore,
                  response.asJsonObject.get("message").asString
                )
              }

              1 -> {
                // A first-page reply replaces the list, so pull-to-refresh does not show
                // duplicates.
                if (lastId == "0") {
                  wallpaperVideo.videoList.clear()
                  adapter.notifyDataSetChanged()
                }

                val videoList = ArrayList<Video>()
                // Each page field is copied only when present, so missing keys keep the earlier
                // values.
                if (response.asJsonObject.has("content")) {
                  val responseContent = response.asJsonObject
                    .get("content").asJsonObject
                  if (responseContent.has("thumbPath"))
                    wallpaperVideo.thumbPath = responseContent
                      .get("thumbPath").asString

                  if (responseContent.has("bigPath"))
                    wallpaperVideo.bigPath = responseContent
                      .get("bigPath").asString

                  if (responseContent.has("videoPath"))
                    wallpaperVideo.videoUrl = responseContent
                      .get("videoPath").asString

                  if (responseContent.has("limit"))
                    wallpaperVideo.limit = responseContent.get("limit").asInt

                  if (responseContent.has("videoList")) {
                    val videoArray = responseContent
                      .get("videoList").asJsonArray

                    if (videoArray.size() > 0) {
                      // Each item field falls back to 0, "" or false when its key is missing. The
                      // cursor moves to each item's id, ending on the last one in the page.
                      for (i in 0 until videoArray.size()) {
                        val id = if (videoArray[i].asJsonObject.has("id")) videoArray[i].asJsonObject
                          .get("id").asInt else 0
                        val title = if (videoArray[i].asJsonObject.has("title")) videoArray[i].asJsonObject
                          .get("title").asString else ""
                        val video = if (videoArray[i].asJsonObject.has("video")) videoArray[i].asJsonObject
                          .get("video").asString else ""
                        val coverPhoto = if (videoArray[i].asJsonObject.has("coverPhoto")) videoArray[i].asJsonObject
                          .get("coverPhoto").asString else ""
                        val width = if (videoArray[i].asJsonObject.has("width")) videoArray[i].asJsonObject
                          .get("width").asInt else 0
                        val height = if (videoArray[i].asJsonObject.has("height")) videoArray[i].asJsonObject
                          .get("height").asInt else 0
                        val createdDate = if (videoArray[i].asJsonObject.has("createdDate")) videoArray[i].asJsonObject
                          .get("createdDate").asString else ""
                        val extension = if (videoArray[i].asJsonObject.has("extension")) videoArray[i].asJsonObject
                          .get("extension").asString else ""
                        val duration = if (videoArray[i].asJsonObject.has("duration")) videoArray[i].asJsonObject
                          .get("duration").asString else ""
                        val bookmarkId = if (videoArray[i].asJsonObject.has("bookmarkId")) videoArray[i].asJsonObject
                          .get("bookmarkId").asInt else 0
                        val bookmark = if (videoArray[i].asJsonObject.has("bookmark")) videoArray[i].asJsonObject
                          .get("bookmark").asBoolean else false
                        videoList.add(
                          Video(
                            id, title, video, coverPhoto, width, height,
                            createdDate, extension, duration, bookmarkId, bookmark
                          )
                        )
                        lastVideoId = videoArray[i].asJsonObject.get("id").asString
                      }
                    }
                  }

                  // A full page means more may follow. With limit 20, a page of 20 sets hasMore
                  // and a page of 7 clears it. Without "content" none of this runs and hasMore
                  // keeps its old value.
                  hasMore = (videoList.size >= wallpaperVideo.limit)
                  wallpaperVideo.videoList.addAll(videoList)
                  adapter.notifyDataSetChanged()

                  // The empty text here is "no videos", unlike the "please wait" used before
                  // loading.
                  MessageHelper.showMessageOrList(
                    wallpaperVideo.videoList.size,
                    requireView().findViewById(ViewIds.emptyText),
                    requireView().findViewById(ViewIds.rvVideos),
                    getString(R.string.no_videos)
                  )
                }

                // After the last page the footer progress bar is taken out of the view, so
                // loadMoreVideos has nothing more to show.
                if (!hasMore) {
                  if (view?.findViewById<LinearLayout>(ViewIds.progressContainer) != null
                    && view?.findViewById<ProgressBar>(ViewIds.progressBar) != null
                  ) {
                    requireView().findViewById<LinearLayout>(ViewIds.progressContainer)
                      .removeView(requireView().findViewById<ProgressBar>(ViewIds.progressBar))
                  }
                }

                showResult(true, isRefresh, isLoadMore, getString(R.string.no_videos))
              }
            }
          }
        }

        // Failures only show an error and reset the indicators. The list and the cursor stay as
        // they were.
        override fun onFailed(status: Int, response: JsonElement?) {
          if (view == null) return
          showResult(
            false, isRefresh, isLoadMore,
            getString(R.string.err_message)
          )
        }
      }).fetch()
  }

  /**
   * The chosen row is stored before the menu opens, because downloadStart reads selectedPosition
   * and not this parameter.
   */
  override fun onMoreClick(position: Int, view: View) {
    selectedPosition = position
    val popupMenu = PopupMenu(requireContext(), view)
    popupMenu.inflate(R.menu.menu_video_item)
    popupMenu.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item ->
      when (item.itemId) {
        R.id.videoDownload -> {
          shareAfterDownload = false
          downloadStart()
        }

        // Share first logs an analytics event with the title, or "" when the title is null. It
        // then uses the download path with shareAfterDownload set, so a file that is already
        // downloaded is shared at once.
        R.id.videoShare -> {
          analyticsHelper.logEvent("share", "Videos", wallpaperVideo.videoList[position].title.emptyIfNull())
          shareAfterDownload = true
          downloadStart()
        }
      }
      // Returning false reports that the click was not consumed. The actions have already run at
      // this point.
      false
    })
    popupMenu.show()
  }

  /**
   * Plays the downloaded copy when one exists, through a FileProvider URI. Otherwise it plays the
   * remote URL made from videoUrl and the item's video field.
   */
  override fun onVideoClick(position: Int) {
    val fileName = getVideoFilePath(position)
    val f = File(fileName)
    val videoPath = if (f.exists()) {
      FileProvider.getUriForFile(
        requireContext(),
        requireContext().applicationContext.packageName + ".provider", f
      ).toString()
    } else wallpaperVideo.videoUrl + wallpaperVideo.videoList[position].video

    startActivity(
      Intent(requireContext(), VideoPlayerActivity::class.java)
        .putExtra("data", videoPath)
        .putExtra("title", wallpaperVideo.videoList[position].title)
    )
  }

  override fun onBookmarkClick(position: Int) {
    if (networkHelper.isConnected())
      sendBookmark(position)
    else
      MessageHelper.showErrorSnackbar(
        requireContext(),
        requireView().findViewById(ViewIds.layoutRootView),
        getString(R.string.err_no_connection)
      )
  }

  /**
   * EasyPermissions runs this method again once request code 10 is granted, so a granted request
   * resumes the download for selectedPosition.
   */
  @AfterPermissionGranted(10)
  private fun downloadStart() {
    if (hasStoragePermission()) {
      downloadVideo(selectedPosition)
    } else EasyPermissions.requestPermissions(
      this, getString(R.string.rationale_storage),
      10,
      Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
  }

  /**
   * Passes the result to EasyPermissions, which calls onPermissionsGranted or onPermissionsDenied
   * and reruns the annotated downloadStart.
   */
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    EasyPermissions.onRequestPermissionsResult(
      requestCode, permissions, grantResults,
      this
    )
  }

  override fun onPermissionsGranted(
    requestCode: Int,
    perms: List<String>
  ) {
  }

  /**
   * A denial that can still be asked again does nothing. A permanent one shows a snackbar that
   * stays until acted on, with a button that opens this app's system settings page.
   */
  override fun onPermissionsDenied(
    requestCode: Int,
    perms: List<String>
  ) {
    if (EasyPermissions.somePermissionPermanentlyDenied(
        this,
        perms
      )
    ) {
      val snackbar = Snackbar.make(
        requireView().findViewById(ViewIds.layoutRootView),
        R.string.permission_attach_file_rationale,
        Snackbar.LENGTH_INDEFINITE
      )
      snackbar.view.setBackgroundColor(
        ContextCompat.getColor(
          requireContext(),
          R.color.colorPrimary
        )
      )
      snackbar.view.findViewById<TextView>(R.id.snackbar_text).setTextColor(
        ContextCompat.getColor(
          requireContext(),
          R.color.white
        )
      )
      snackbar.setActionTextColor(ContextCompat.getColor(requireContext(), R.color.white))
      snackbar.setAction(R.string.ok, object : View.OnClickListener {
        override fun onClick(v: View) {
          val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts(
              "package",
              requireContext().packageName, null
            )
          )
          startActivityForResult(
            intent, 9
          )
        }
      }).show()
    }
  }

  /**
   * Downloads one file off the main thread. It shows an ongoing notification while running, a
   * finished one under the same id, and an error snackbar if it fails. The execute arguments are
   * the target path and the source URL, in that order.
   */
  inner class DownloadTask : AsyncTask<String?, String?, String?>() {
    private var progress = 0
    private var notificationManager: NotificationManager? =
      ContextCompat.getSystemService(requireContext(), NotificationManager::class.java)
    private val notificationBuilder = NotificationCompat.Builder(
      requireContext(),
      getString(R.string.notifix_channel_id_other)
    )
    private var filePath: String = ""
    /**
     * Default notification sound. setOnlyAlertOnce keeps it from playing on each progress update
     * under the same id.
     */
    private val ringtoneUri: Uri = RingtoneManager.getDefaultUri(
      RingtoneManager.TYPE_NOTIFICATION
    )
    /**
     * Every notification this task posts uses this id, so each one replaces the one before it.
     */
    private var notificationId = 10

    /**
     * On any exception the partial file is deleted and the task cancelled, so onCancelled reports
     * the failure instead of onPostExecute.
     */
    override fun doInBackground(vararg args: String?): String? {
      try {
        filePath = args[0]!!
        // Opening the output stream creates or truncates the file at the target path before any
        // data is read.
        val output = FileOutputStream(args[0])
        try {
          val url = URL(args[1])
          val connection = url.openConnection()
          connection.connect()

          val out = BufferedOutputStream(
            output
          )
          val `in` = BufferedInputStream(
            url.openStream(), 8192
          )

          // The file is copied in chunks of up to 1024 bytes, each written as soon as it is read.
          val data = ByteArray(1024)
          var total = 0
          var count: Int
          while ((`in`.read(data).also { count = it }) != -1) {
            out.write(data, 0, count)
            total += count
            progress =
              (total.toFloat() / count * 100).toInt()
            publishProgress(progress.toString())
          }
          out.flush()
        } finally {
          // Runs on success and on error, so the written bytes are synced to disk before any catch
          // deletes a failed file.
          output.fd.sync()
        }
      } catch (e: Exception) {
        e.printStackTrace()
        File(filePath).delete()
        cancel(false)
      }
      return null
    }

    override fun onProgressUpdate(vararg values: String?) {
      // The user may have left the app while the file downloads.
      if (!isAdded) return
      // The notification is indeterminate, because setProgress gets (100, 0, true). The published
      // value is not shown.
      notificationBuilder.setSmallIcon(
        R.drawable.ic_download_grey
      )
        .setContentTitle("Download").setContentText("Download in progress")
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setOngoing(true)
        .setLargeIcon(
          BitmapFactory.decodeResource(
            resources,
            R.mipmap.ic_launcher
          )
        )
        .setAutoCancel(true)
        .setSound(
          ringtoneUri
        )
        .setOnlyAlertOnce(true)
        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
        .setProgress(100, 0, true)

      notificationManager!!.notify(
        notificationId,
        notificationBuilder.build()
      )
      super.onProgressUpdate(*values)
    }

    /**
     * The channel must exist before the first notify on API 26 and later, so it is created here on
     * the main thread before doInBackground starts.
     */
    override fun onPreExecute() {
      super.onPreExecute()
      createNotificationChannel(notificationManager!!)
    }

    override fun onPostExecute(result: String?) {
      super.onPostExecute(result)
      // A task that finishes after the fragment is detached posts nothing and does not share,
      // because every call below needs the fragment's context.
      if (!isAdded) return
      // The list's view is gone while another screen is shown.
      if (view != null) MessageHelper.showSuccessSnackbar(
        requireContext(),
        requireView().findViewById(ViewIds.layoutRootView),
        getString(R.string.video_down_success)
      )
      if (shareAfterDownload) {
        val f = File(filePath)
        val share = Intent()
        share.action = Intent.ACTION_SEND
        val uri =
          FileProvider.getUriForFile(requireContext(), requireContext().applicationContext.packageName + ".provider", f)
        share.type = requireContext().contentResolver.getType(uri)
        share.putExtra(Intent.EXTRA_STREAM, uri)
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(share)
      }
      // The channel is deleted and then created again before the finished notification is posted
      // on the same channel id.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        notificationManager!!.deleteNotificationChannel(getString(R.string.notifix_channel_id_other))
      }

      createNotificationChannel(notificationManager!!)
      // The finished notification replaces the progress one under notificationId.
      // setOngoing(false) lets the user dismiss it.
      notificationBuilder.setSmallIcon(
        R.drawable.ic_notification_logo
      )
        .setContentTitle("Download").setContentText("Download finished")
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setOngoing(false)
        .setLargeIcon(
          BitmapFactory.decodeResource(
            resources,
            R.mipmap.ic_launcher
          )
        )
        .setAutoCancel(true)
        .setSound(
          ringtoneUri
        )
        .setOnlyAlertOnce(true)
        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
        .setProgress(0, 0, false)

      notificationManager!!.notify(
        notificationId,
        notificationBuilder.build()
      )
    }

    /**
     * Runs instead of onPostExecute when doInBackground called cancel. It removes the progress
     * notification and shows an error only while the view still exists.
     */
    override fun onCancelled(s: String?) {
      super.onCancelled(s)
      notificationManager!!.cancel(notificationId)
      if (view != null) MessageHelper.showErrorSnackbar(
        requireContext(),
        requireView().findViewById(ViewIds.layoutRootView), getString(R.string.down_failed)
      )
    }

  }
}
