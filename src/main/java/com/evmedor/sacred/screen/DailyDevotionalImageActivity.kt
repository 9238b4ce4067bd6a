/*
 * Shows one devotional image full screen: onCreate applies the full-screen helper, sets the
 * layout, registers a NotificationReceiver for "Notification" broadcasts, sets up the toolbar from
 * the intent and loads the image from the "url" extra with Glide. The receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.evmedor.sacred.screen

import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.evmedor.sacred.R
import com.evmedor.sacred.R.id as ViewIds
import app.facebook.auth.AppHelper
import com.evmedor.sacred.service.NotificationReceiver
import com.evmedor.sacred.utility.TouchImageView

class DailyDevotionalImageActivity : AppCompatActivity() {

  private lateinit var notificationReceiver: NotificationReceiver

  private fun setupToolbar() {
    // Initialize toolbar
    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    setSupportActionBar(toolbar)
    // Connect to appbar
    val actionBar = supportActionBar
    // Sets toolbar title
    actionBar?.title = intent.getStringExtra("title")
    // Shows back arrow...
    actionBar?.setDisplayHomeAsUpEnabled(true)
    actionBar?.setHomeAsUpIndicator(R.drawable.ic_back_white)
    toolbar.setNavigationOnClickListener {
      onBackPressed()
    }
    toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleAppearanceWhite)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    AppHelper.setFullScreen(this)
    setContentView(R.layout.activity_daily_devotional_image)

    // Init variable
    notificationReceiver = NotificationReceiver(this)
    // Register broadcast receiver
    registerReceiver(notificationReceiver, IntentFilter("Notification"))

    setupToolbar()

    // Without a "url" extra no image is requested. With one, the placeholder shows while the image
    // loads and stays if the load fails, and a loaded image cross-fades in.
    if (intent.hasExtra("url")) {
      Glide.with(this)
        .load(intent.getStringExtra("url"))
        .placeholder(R.drawable.draw_placeholder)
        .transition(DrawableTransitionOptions.withCrossFade())
        .error(R.drawable.draw_placeholder)
        .into(findViewById<TouchImageView>(ViewIds.ivDevotionalImage))
    }
  }

  override fun onDestroy() {
    // Unregister broadcast receiver
    try {
      unregisterReceiver(notificationReceiver)
    } catch (ignore: Exception) {
    }
    super.onDestroy()
  }
}
