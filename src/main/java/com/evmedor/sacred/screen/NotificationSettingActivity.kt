/*
 * Shows the user's six notification switches, fills them from a settings-detail request when the
 * screen opens, and sends one update request for each switch click. onCreate calls initialize,
 * which registers a NotificationReceiver for the "Notification" action, starts the load and sets
 * up the toolbar; the click listeners are bound after that. Each switch maps to a JSON field name.
 * The load reads that field as "0" or "1" into the switch, and a click sends the same field name
 * back with 1 or 0. Both request kinds share settingsCall, which onDestroy cancels after
 * unregistering the receiver.
 */
package com.evmedor.sacred.screen

import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.evmedor.sacred.R.id as ViewIds
import app.network.request.CommentCallback
import app.network.request.NotificationSettingsRequest
import app.network.request.NotificationSettingDetailRequest
import app.facebook.auth.AppHelper
import app.facebook.auth.AppPreferences
import com.evmedor.sacred.R
import com.evmedor.sacred.service.NotificationReceiver
import com.google.gson.JsonElement
import retrofit2.Call

class NotificationSettingActivity : AppCompatActivity(), View.OnClickListener {

    // Session and Notification Helpers
    private var sessionManager: AppPreferences? = null
    /**
     * Created and registered in initialize for the "Notification" broadcast action, and
     * unregistered in onDestroy.
     */
    private lateinit var notificationReceiver: NotificationReceiver

    // Network Calls
    private var settingsCall: Call<JsonElement>? = null

    // --- Lifecycle Methods ---

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppHelper.utils.setImmersiveMode(this)
        setContentView(R.layout.activity_notification_setting)

        // The load response arrives later on a callback, and setting isChecked from code does not
        // fire an OnClickListener, so filling the switches from the response never sends updates
        // back.
        initialize()
        bindSwitchListeners()
    }

    override fun onDestroy() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException; the
        // catch lets onDestroy go on to cancel the call.
        try {
            unregisterReceiver(notificationReceiver)
        } catch (e: Exception) {
            // Receiver might not be registered
        }
        // Only the most recently enqueued request is held in settingsCall, so only that one is
        // cancelled here.
        settingsCall?.cancel()
        super.onDestroy()
    }

    // --- Setup Methods ---

    private fun initialize() {
        // Must be set before loadSettings or saveSetting runs, since both read userId from it with
        // !!.
        sessionManager = AppPreferences(this)

        notificationReceiver = NotificationReceiver(this)
        registerReceiver(notificationReceiver, IntentFilter("Notification"))

        loadSettings()
        setupToolbar()
    }

    /**
     * All six switches share this activity as their click listener; onClick tells them apart by
     * comparing the clicked view with each switch found by id.
     */
    private fun bindSwitchListeners() {
        findViewById<Switch>(ViewIds.dailyDevotionalSetting).setOnClickListener(this)
        findViewById<Switch>(ViewIds.bibleSetting).setOnClickListener(this)
        findViewById<Switch>(ViewIds.chapterSetting).setOnClickListener(this)
        findViewById<Switch>(ViewIds.inductiveSetting).setOnClickListener(this)
        findViewById<Switch>(ViewIds.wallpaperSetting).setOnClickListener(this)
        findViewById<Switch>(ViewIds.videoSetting).setOnClickListener(this)
    }

    // --- Data Operations ---

    private fun loadSettings() {
        // The !! throws NullPointerException if sessionManager or its userId is null; initialize
        // sets sessionManager before this runs.
        val userId = sessionManager?.userId!!

        // This callback acts only when the body has a non-null content.notificationSettingInfo
        // object; any other successful body is ignored and no message is shown.
        val callback = object : CommentCallback {
            override fun onSuccess(statusCode: Int, response: JsonElement?) {
                // Check if response contains "content" and "notificationSettingInfo"
                if (response != null && response.asJsonObject.has("content")) {
                    if (response.asJsonObject.get("content").asJsonObject.has("notificationSettingInfo")){
                        // The key can be present but hold JSON null, and asJsonObject would throw
                        // on that, so this check comes before the object is read.
                        if(!response.asJsonObject.get("content").asJsonObject.get("notificationSettingInfo").isJsonNull()) {
                            val contentNode = response.asJsonObject.get("content")
                            val jsonObject =
                                contentNode.asJsonObject.get("notificationSettingInfo").asJsonObject

                            // statusCode 0 shows the API message, read under the key named by the
                            // response_message_API string, as an error; 1 applies the switch
                            // values; any other code does nothing.
                            when (statusCode) {
                                0 -> AppHelper.utils.showErrorSnackbar(
                                    this@NotificationSettingActivity,
                                    findViewById(ViewIds.notificationSettingRootView),
                                    response.asJsonObject
                                        .get(getString(R.string.response_message_API)).asString
                                )

                                1 -> {
                                    // Updating switch states based on JSON response
                                    if (jsonObject.get("dailyDevotionalNotification").asString == "0")
                                        // Each field is compared as a string, where "0" unchecks,
                                        // "1" checks and any other value leaves the switch as it
                                        // was. For example
                                        // {"bibleNotification":"1","videoNotification":"2"} checks
                                        // the bible switch and leaves the video switch unchanged.
                                        findViewById<Switch>(ViewIds.dailyDevotionalSetting).isChecked = false
                                    else if (jsonObject.get("dailyDevotionalNotification").asString == "1")
                                        findViewById<Switch>(ViewIds.dailyDevotionalSetting).isChecked = true

                                    if (jsonObject.get("bibleNotification").asString == "0")
                                        findViewById<Switch>(ViewIds.bibleSetting).isChecked = false
                                    else if (jsonObject.get("bibleNotification").asString == "1")
                                        findViewById<Switch>(ViewIds.bibleSetting).isChecked = true

                                    if (jsonObject.get("inductiveStudyGuideNotification").asString == "0")
                                        findViewById<Switch>(ViewIds.inductiveSetting).isChecked = false
                                    else if (jsonObject.get("inductiveStudyGuideNotification").asString == "1")
                                        findViewById<Switch>(ViewIds.inductiveSetting).isChecked = true

                                    if (jsonObject.get("chapterNotification").asString == "0")
                                        findViewById<Switch>(ViewIds.chapterSetting).isChecked = false
                                    else if (jsonObject.get("chapterNotification").asString == "1")
                                        findViewById<Switch>(ViewIds.chapterSetting).isChecked = true

                                    if (jsonObject.get("videoNotification").asString == "0")
                                        findViewById<Switch>(ViewIds.videoSetting).isChecked = false
                                    else if (jsonObject.get("videoNotification").asString == "1")
                                        findViewById<Switch>(ViewIds.videoSetting).isChecked = true

                                    if (jsonObject.get("wallpaperNotification").asString == "0")
                                        findViewById<Switch>(ViewIds.wallpaperSetting).isChecked = false
                                    else if (jsonObject.get("wallpaperNotification").asString == "1")
                                        findViewById<Switch>(ViewIds.wallpaperSetting).isChecked = true
                                }
                            }
                        }
                    }
                }
            }

            // Shows the fixed err_message text and ignores both statusCode and the body.
            override fun onFailed(statusCode: Int, response: JsonElement?) {
                AppHelper.utils.showErrorSnackbar(
                    this@NotificationSettingActivity,
                    findViewById(ViewIds.notificationSettingRootView),
                    getString(R.string.err_message)
                )
            }
        }

        // Keeping the Call lets onDestroy cancel the load if the screen closes before it returns.
        settingsCall = NotificationSettingDetailRequest(this, userId, callback).enqueueRequest()
    }

    /**
     * Sends one field update. key is the same JSON field name that loadSettings reads, and value
     * is 1 for on and 0 for off, so saveSetting("videoNotification", 0) sends "0".
     */
    private fun saveSetting(key: String, value: Int) {
        val userId = sessionManager?.userId!!
        // The request takes the value as a string, which matches the "0"/"1" strings that the load
        // compares against.
        val valueString = value.toString()

        val callback = object : CommentCallback {
            override fun onSuccess(statusCode: Int, response: JsonElement?) {
                // A null body shows nothing. Code 0 shows the API message as an error and 1 shows
                // it as a success, and in both cases the switch keeps its new state.
                if (response != null) {
                    when (statusCode) {
                        0 -> AppHelper.utils.showErrorSnackbar(
                            this@NotificationSettingActivity,
                            findViewById(ViewIds.notificationSettingRootView),
                            response.asJsonObject.get(getString(R.string.response_message_API))
                                .asString
                        )
                        1 -> AppHelper.utils.showSuccessSnackbar(
                            this@NotificationSettingActivity,
                            findViewById(ViewIds.notificationSettingRootView),
                            response.asJsonObject.get(getString(R.string.response_message_API))
                                .asString
                        )
                    }
                }
            }

            override fun onFailed(statusCode: Int, response: JsonElement?) {
                AppHelper.utils.showErrorSnackbar(
                    this@NotificationSettingActivity,
                    findViewById(ViewIds.notificationSettingRootView),
                    getString(R.string.err_message)
                )
            }
        }

        // Replaces any earlier call in settingsCall, so after several quick clicks only the last
        // request can be cancelled from onDestroy.
        settingsCall = NotificationSettingsRequest(this, userId, key, valueString, callback)
            .enqueueRequest()
    }

    // --- UI Setup ---

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            title = getString(R.string.notification_settings_title)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_back)
        }

        // This activity does not override onBackPressed, so the navigation icon uses the default
        // back handling.
        toolbar.setNavigationOnClickListener { onBackPressed() }

        toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleAppearance)
    }

    // --- Listeners ---

    override fun onClick(target: View?) {
        // when compares the clicked View with each findViewById result by equals, which is
        // identity for views, and the first matching branch runs.
        when (target) {
            findViewById<Switch>(ViewIds.dailyDevotionalSetting) -> {
                // A Switch toggles itself before it calls its click listener, so isChecked already
                // holds the new state: turning the switch on sends 1.
                val value = if (findViewById<Switch>(ViewIds.dailyDevotionalSetting).isChecked) 1 else 0
                saveSetting("dailyDevotionalNotification", value)
            }
            findViewById<Switch>(ViewIds.bibleSetting) -> {
                // Same mapping as the other branches, written as two calls instead of a computed
                // value.
                if (findViewById<Switch>(ViewIds.bibleSetting).isChecked) saveSetting("bibleNotification", 1)
                else saveSetting("bibleNotification", 0)
            }
            findViewById<Switch>(ViewIds.chapterSetting) -> {
                val value =
                    if (findViewById<Switch>(ViewIds.chapterSetting).isChecked) 1 else 0
                saveSetting("chapterNotification", value)
            }
            findViewById<Switch>(ViewIds.inductiveSetting) -> {
                val value =
                    if (findViewById<Switch>(ViewIds.inductiveSetting).isChecked) 1 else 0
                saveSetting("inductiveStudyGuideNotification", value)
            }
            findViewById<Switch>(ViewIds.wallpaperSetting) -> {
                val value =
                    if (findViewById<Switch>(ViewIds.wallpaperSetting).isChecked) 1 else 0
                saveSetting("wallpaperNotification", value)
            }
            findViewById<Switch>(ViewIds.videoSetting) -> {
                val value =
                    if (findViewById<Switch>(ViewIds.videoSetting).isChecked) 1 else 0
                saveSetting("videoNotification", value)
            }
        }
    }
}
