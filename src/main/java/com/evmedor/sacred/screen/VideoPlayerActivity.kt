/*
 * Plays one video from a URL passed in the launching Intent, using an ExoPlayer instance shown in
 * playerView. setupPlayer, called from onCreate, registers a NotificationReceiver, picks the URL,
 * marks the source notification read when its ids are present, logs an analytics event and starts
 * playback. The lifecycle methods stop the player on pause, stop and back, and onDestroy also
 * unregisters the receiver and releases the player. Every one of them uses player!!, so they
 * depend on setupPlayer having created the player in onCreate.
 */
package com.evmedor.sacred.screen

import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.evmedor.sacred.R.id as ViewIds
import app.facebook.auth.AnalyticsTracker
import app.facebook.auth.AppHelper
import app.facebook.auth.AppPreferences
import app.facebook.auth.emptyIfNull
import com.evmedor.sacred.R
import com.evmedor.sacred.service.NotificationReceiver
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory

class VideoPlayerActivity : AppCompatActivity() {

    private var player: SimpleExoPlayer? = null
    private lateinit var analyticsHelper: AnalyticsTracker
    private var mediaUrl: String = ""

    private lateinit var notificationReceiver: NotificationReceiver

    // ----------------- Lifecycle -----------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)

        analyticsHelper = AnalyticsTracker(FirebaseAnalytics.getInstance(this),AppPreferences(this))

        setupPlayer()
        setupPlaceholder()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // stop(true) also clears the prepared media and the playback position, unlike the
        // stop(false) in onPause.
        player!!.stop(true)
    }

    override fun onDestroy() {
        // The catch lets teardown continue if unregistering throws, for example when the receiver
        // was never registered.
        try {
            unregisterReceiver(notificationReceiver)
        } catch (e: Exception) {

        }
        super.onDestroy()
        player!!.stop(true)
        // release frees the player's resources, and the player must not be used after this call.
        player!!.release()
    }

    override fun onPause() {
        super.onPause()
        player!!.stop(false)
    }

    override fun onStop() {
        super.onStop()
        player!!.stop(true)
    }

    // ----------------- Player Setup -----------------

    private fun setupPlayer() {
        // Register receiver
        notificationReceiver = NotificationReceiver(this)
        registerReceiver(notificationReceiver, IntentFilter("Notification"))

        // Initialize Player
        player = ExoPlayerFactory.newSimpleInstance(this, DefaultTrackSelector())
        val playerView = findViewById<SimpleExoPlayerView>(ViewIds.playerView)
        playerView.player = player

        // Data Extraction
        mediaUrl = if (intent.hasExtra("data")) {
            emptyIfNull(intent.getStringExtra("data"))
        } else if (intent.hasExtra("url")) {
            emptyIfNull(intent.getStringExtra("url"))
        } else {
            emptyIfNull(intent.getStringExtra("file"))
        }

        // Read Notification (if intent has flag)
        if (intent.hasExtra("notificationId") && intent.hasExtra("uniqueId")) {
            val userId = AppPreferences(this).userId

            AppHelper.utils.markNotificationRead(
                this,
                emptyIfNull(userId),
                emptyIfNull(intent.getStringExtra("notificationId")),
                "videoNotification",
                emptyIfNull(intent.getStringExtra("uniqueId")),
                1
            )
        }

        // Analytics Logging
        val title = if (intent.hasExtra("title")) {
            intent.getStringExtra("title")
        } else {
            ""
        }
        // A missing title extra logs an empty label, while a title extra that holds null skips
        // logging.
        title?.let { analyticsHelper.logEvent("Android_Chasing_Detail_Screens","Videos", it) }

        // Build Media Source
        val dataSourceFactory = DefaultDataSourceFactory(
            this,
            Util.getUserAgent(this, "ChasingSacred")
        )

        // ExtractorMediaSource reads a single progressive media file from the parsed URL through
        // the data source factory.
        val videoSource = ExtractorMediaSource.Factory(dataSourceFactory)
            .createMediaSource(Uri.parse(mediaUrl))

        player!!.prepare(videoSource)
        // With playWhenReady set, playback starts as soon as enough data is buffered.
        player!!.playWhenReady = true
    }

    private fun setupPlaceholder() {
    }
}
