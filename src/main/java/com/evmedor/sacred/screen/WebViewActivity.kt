/*
 * Shows one web page inside a WebView under a toolbar with a back arrow, with the page title taken
 * from the launching intent. onCreate reads the url and title from the saved instance state or
 * from one of the terms, privacyPolicy or about extras. It then logs the title as a screen event
 * and loads the page only when a connection is available; otherwise it shows a toast and finishes.
 * The WebViewClient shows and hides the progress bar around each page load and hands tel:, mailto:
 * and off-host links to other apps. onSaveInstanceState writes url and title back so a recreated
 * activity reloads the same page.
 */
package com.evmedor.sacred.screen

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.ContentLoadingProgressBar

import com.evmedor.sacred.R
import com.google.firebase.analytics.FirebaseAnalytics

import app.facebook.auth.AnalyticsTracker
import app.facebook.auth.AppPreferences
import app.facebook.auth.NetworkChecker
import app.facebook.auth.MessageHelper.Utils
import app.facebook.auth.emptyIfNull
import app.facebook.auth.normalizeUrl

import java.net.URLDecoder

class WebViewActivity : AppCompatActivity() {

    var connectionChecker: NetworkChecker? = null
    lateinit var firebaseAnalyticsHelper: AnalyticsTracker
    /**
     * Both start as empty strings but become null if an extra or saved key holds null, and
     * normalizeUrl and emptyIfNull receive them as they are.
     */
    private var url: String? = ""
    private var title: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_web_view)
        Utils.setImmersiveMode(this)

        connectionChecker = NetworkChecker(this)

        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val sessionManager = AppPreferences(this)
        firebaseAnalyticsHelper = AnalyticsTracker(firebaseAnalytics, sessionManager)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        toolbar.setNavigationOnClickListener {
            @Suppress("DEPRECATION")
            onBackPressed()
        }

        toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleAppearance)

        // After recreation the saved values win, so the intent extras are read only on a fresh
        // launch.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("url")) {
                url = savedInstanceState.getString("url")
            }
            if (savedInstanceState.containsKey("title")) {
                title = savedInstanceState.getString("title")
            }
        } else {
            // The three extras are checked in order and each match overwrites the one before, so
            // with both terms and about present the about URL is loaded; the title always comes
            // from the same title extra.
            if (intent.hasExtra("terms")) {
                url = intent.getStringExtra("terms")
                title = intent.getStringExtra("title")
            }
            if (intent.hasExtra("privacyPolicy")) {
                url = intent.getStringExtra("privacyPolicy")
                title = intent.getStringExtra("title")
            }
            if (intent.hasExtra("about")) {
                url = intent.getStringExtra("about")
                title = intent.getStringExtra("title")
            }
        }

        supportActionBar?.title = title
        // Logs the screen under its toolbar title, passing an empty string when title is null.
        firebaseAnalyticsHelper.logEvent("Chasing_Screens", "Android_Screens", title.emptyIfNull())

        // connectionChecker is assigned a few lines above, so the non-null assertion holds here.
        if (connectionChecker!!.isConnected()) {

            val webView: WebView = findViewById(R.id.webView)
            val webSettings = webView.settings
            webSettings.javaScriptEnabled = true

            webSettings.builtInZoomControls = true
            webSettings.displayZoomControls = true
            // A wide viewport plus overview mode lays pages out at their declared width and starts
            // zoomed out to fit, with built-in zoom enabled so the user can enlarge the page.
            webSettings.loadWithOverviewMode = true
            webView.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY
            webView.isScrollbarFadingEnabled = false
            webSettings.useWideViewPort = true
            webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN

            webView.loadUrl(normalizeUrl(url))

            webView.webViewClient = object : WebViewClient() {

                // The progress bar is looked up again in each callback. It is hidden when any page
                // finishes and shown when one starts, including pages reached by navigating inside
                // the WebView.
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    val progressBar = findViewById<ContentLoadingProgressBar>(R.id.clProgressBar)
                    progressBar.visibility = View.GONE
                }

                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    val progressBar = findViewById<ContentLoadingProgressBar>(R.id.clProgressBar)
                    progressBar.visibility = View.VISIBLE
                }

                // Returning true stops the WebView from loading the URL itself; only links on the
                // site host fall through to the default handling.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    if (url.startsWith("tel:")) {

                        val uri = Uri.parse(url)
                        val intent = Intent(Intent.ACTION_DIAL, uri)
                        startActivity(intent)
                        return true
                    } else if (url.startsWith("mailto:")) {

                        val decode = URLDecoder.decode(url.substring(7))
                        val emailIntent = Intent(Intent.ACTION_SENDTO)
                        emailIntent.data = Uri.parse(url)
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, arrayOf(decode))
                        startActivity(Intent.createChooser(emailIntent, resources.getString(R.string.email)))
                        return true
                    } else if (Uri.parse(url).host != "www.website.example") {
                        // Links outside the site open in an external app
                        try {
                            // A URL that parses with no host, such as a javascript: link, also
                            // lands here because null differs from the site host. If no app
                            // accepts ACTION_VIEW the exception is only logged, and true is still
                            // returned so the WebView stays on its page.
                            startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        return true
                    } else {
                        // Only URLs on this host are loaded inside the WebView.
                        return super.shouldOverrideUrlLoading(view, url)
                    }
                }
            }
        } else {
            // Without a connection nothing is loaded: the progress bar is hidden, the error is
            // toasted and the activity closes.
            val progressBar = findViewById<ContentLoadingProgressBar>(R.id.clProgressBar)
            progressBar.visibility = View.GONE
            Toast.makeText(this, getString(R.string.err_no_connection), Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * Stores the resolved url and title under the same keys that onCreate reads back on
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("url", url)
        outState.putString("title", title)
    }
}
