/*
 * Acts as a splash screen. After a one-second delay it either sends a logged-in user to
 * HomeActivity and finishes, or slides up the login and sign-up buttons. initialize posts the
 * delayed Runnable on a Handler, and onDestroy removes it so it cannot run after the screen is
 * destroyed. The two buttons open LoginActivity or RegisterActivity and leave this screen in
 * place.
 */
package com.evmedor.sacred.screen

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.evmedor.sacred.R.id as ViewIds
import app.facebook.auth.AppHelper
import app.facebook.auth.AppPreferences
import com.evmedor.sacred.R
import com.evmedor.sacred.screen.membership.LoginActivity
import com.evmedor.sacred.screen.membership.RegisterActivity
import app.ui.dialog.LoadingDialog

class SplashActivity : AppCompatActivity(), View.OnClickListener {

    // Managers and Helpers
    var sessionManager: AppPreferences? = null
    private var handler: Handler? = null

    // Configuration
    private val delayMillis: Long = 1000

    /**
     * Runs once on the main thread after delayMillis. If the activity is already finishing, it
     * skips navigation and hides the buttons instead.
     */
    private val openHomeOrShowButtons = Runnable {
        if (!isFinishing) {
            val isLoggedIn = sessionManager?.isLoggedIn

            // The !! relies on initialize having set sessionManager before it posted this
            // Runnable.
            if (isLoggedIn!!) {
                startActivity(Intent(this, HomeActivity::class.java))
                finish()
            } else {
                val layoutButtons = findViewById<LinearLayout>(ViewIds.llButtons)
                layoutButtons.setVisibility(View.VISIBLE)
                val slideUp = AnimationUtils.loadAnimation(this, R.anim.anim_slide_up)
                layoutButtons.setAnimation(slideUp)
            }
        } else {
            findViewById<LinearLayout>(ViewIds.llButtons).setVisibility(View.GONE)
        }
    }

    // ----------------- Lifecycle -----------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppHelper.utils.setImmersiveMode(this)
        setContentView(R.layout.activity_splash)
        initialize()
        bindButtonListeners()
    }

    override fun onDestroy() {
        handler?.removeCallbacks(openHomeOrShowButtons)
        super.onDestroy()
    }

    // ----------------- Initialization -----------------

    private fun initialize() {
        sessionManager = AppPreferences(this)
        LoadingDialog(this)
        handler = Handler()
        // Handler() binds to the current thread's Looper, here the main thread, so the Runnable
        // can change views.
        handler!!.postDelayed(openHomeOrShowButtons, delayMillis)
    }

    private fun bindButtonListeners() {
        findViewById<Button>(ViewIds.btnLogin).setOnClickListener(this)
        findViewById<Button>(ViewIds.btnSignUp).setOnClickListener(this)
    }

    // ----------------- UI Interaction -----------------

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnLogin -> startActivity(Intent(this, LoginActivity::class.java))
            R.id.btnSignUp -> startActivity(Intent(this, RegisterActivity::class.java))
        }
    }
}
