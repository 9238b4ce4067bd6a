/*
 * Shows the landing layout after applying the immersive-mode helper, and holds no state or
 * behaviour of its own.
 */
package com.evmedor.sacred.screen

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.evmedor.sacred.R
import app.facebook.auth.AppHelper

class IntroductoryActivity : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    AppHelper.setImmersiveMode(this)
    setContentView(R.layout.activity_landing)
  }
}
