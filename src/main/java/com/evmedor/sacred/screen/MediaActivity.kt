/*
 * Shows a swipeable gallery of the Parcelable list passed as "imageList", starting at the
 * "position" extra, with a worm-dots indicator tied to the pager and a close button.
 */
package com.evmedor.sacred.screen

import android.os.Bundle
import android.os.Parcelable
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.evmedor.sacred.R
import com.evmedor.sacred.R.id as ViewIds
import com.evmedor.sacred.adapter.MediaAdapter
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator

class MediaActivity : AppCompatActivity() {
  private var mediaAdapter: MediaAdapter? = null
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_media)
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    // Setup viewpager dot indicator
    val wormDotsIndicator = findViewById<WormDotsIndicator>(R.id.worm_dots_indicator)
    // Both extras are required: if either is missing, no adapter or indicator is set up and only
    // the close button works. A "position" of 2 opens on the third item.
    if (intent.hasExtra("imageList")) {
      val imageList = intent.extras!!.getParcelableArrayList<Parcelable>("imageList")!!
      if (intent.hasExtra("position")) {
        val position = intent.extras!!.getInt("position")

        // Initialize viewpager and adapter
        val viewPager = findViewById<ViewPager>(ViewIds.vpMedia)
        mediaAdapter = MediaAdapter(this, imageList)
        viewPager.setAdapter(mediaAdapter)
        wormDotsIndicator.setViewPager(viewPager)
        viewPager.setCurrentItem(position)
      }
    }
    // Closes through super.onBackPressed directly, the same exit as the back key.
    findViewById<ImageView>(ViewIds.ivMediaClose).setOnClickListener { super.onBackPressed() }
  }
}
