/*
 * Lets the user change their first and last name and send them to the server. onCreate builds the
 * helpers, registers a NotificationReceiver, fills the fields from AppPreferences and wires the
 * update button. A click clears old errors, runs validateInputs, checks connectivity, shows the
 * loading dialog and calls updateProfile. The CommentCallback in updateProfile dismisses the
 * dialog and hands its follow-up to the dialog's dismiss callback. On success the new names are
 * written back to AppPreferences and the screen leaves through onBackPressed, which refuses to
 * close while either stored name is blank.
 */
package com.evmedor.sacred.screen

import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.evmedor.sacred.R
import com.evmedor.sacred.R.id as ViewIds
import app.facebook.auth.AppHelper
import app.facebook.auth.AppPreferences
import app.facebook.auth.NetworkChecker
import app.facebook.auth.MessageHelper.Utils.showToast
import app.network.request.CommentCallback
import app.network.request.ProfileUpdate
import com.evmedor.sacred.service.NotificationReceiver
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonElement
import app.ui.dialog.LoadingDialog
import app.ui.dialog.listener.DialogCallback
import retrofit2.Call

class EditProfileActivity : AppCompatActivity(), View.OnClickListener {

  private lateinit var notificationReceiver: NotificationReceiver

  /**
   * Created in initViews. onClick dereferences it with !!, so initViews must run before any click.
   */
  var networkChecker: NetworkChecker? = null
  var userProfile: AppPreferences? = null
  var progressDialog: LoadingDialog? = null
  /**
   * Holds the pending update request so onDestroy can cancel it; null until the first send.
   */
  var updateCall: Call<JsonElement>? = null

  /**
   * Must run after setContentView, since every findViewById here needs the inflated layout.
   */
  private fun initViews() {
    networkChecker = NetworkChecker(this)
    // Initialize Shared User Profile
    userProfile = AppPreferences(this)
    progressDialog = LoadingDialog(this)
    notificationReceiver = NotificationReceiver(this)
    // Register broadcast receiver
    registerReceiver(
      notificationReceiver, IntentFilter("Notification")
    )
    // Initialize toolbar
    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    setSupportActionBar(toolbar)
    // Connect to appbar
    val actionBar: ActionBar? = supportActionBar
    // Sets toolbar title
    actionBar?.title = getString(R.string.edit_profile)
    // Shows back arrow...
    actionBar?.setDisplayHomeAsUpEnabled(true)
    actionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
    toolbar.setNavigationOnClickListener {
      onBackPressed()
    }
    toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleAppearance)

    // Set existing user names on their input fields
    findViewById<EditText>(ViewIds.edtProfileFirstName)
      .setText(userProfile?.firstName)
    findViewById<EditText>(ViewIds.edtProfileLastName)
      .setText(userProfile?.lastName)
  }

  private fun setClickListeners() {
    // Click listeners
    findViewById<Button>(ViewIds.btnUpdateProfile)
      .setOnClickListener(this@EditProfileActivity)
  }

  /**
   * Reads the trimmed names again at send time, so it sends what validateInputs just approved, and
   * keeps the returned Call in updateCall. Throws if userProfile or its userId is null.
   */
  private fun updateProfile() {
    val userId = userProfile?.userId!!
    val firstName = findViewById<EditText>(ViewIds.edtProfileFirstName)
      .text.toString().trim()
    val lastName = findViewById<EditText>(ViewIds.edtProfileLastName)
      .text.toString().trim()

    // Make update call
    val callBack: CommentCallback = object : CommentCallback {
      // Branches on the code from the request layer: 0 shows the body's "message" in an error
      // snackbar, and 1 applies the update. Both branches read "message" from the body as a JSON
      // object.
      override fun onSuccess(code: Int, body: JsonElement?) {
        if (body != null) {
          when (code) {
            // Request failed
            0 -> {
              progressDialog?.dismiss()
              progressDialog?.setOnDismissCallback(object : DialogCallback {
                override fun onDismissed(dialog: LoadingDialog) {
                  val layout = findViewById<ConstraintLayout>(ViewIds.updateProfileRootView)
                  val message = body.asJsonObject["message"].asString
                  AppHelper.showErrorSnackbar(this@EditProfileActivity,
                    layout, message)
                }
              })
            }
            // Request succeeded
            1 -> {
              progressDialog?.dismiss()
              progressDialog?.setOnDismissCallback(object : DialogCallback {
                override fun onDismissed(dialog: LoadingDialog) {
                  // Get message from json response
                  val message = body.asJsonObject["message"].asString
                  // Tell user response
                  showToast(this@EditProfileActivity,
                    message)
                  // Report the update to the calling screen
                  setResult(200)
                  // Update user profile
                  userProfile?.apply {
                    // The fields are read again here rather than reusing the values from
                    // updateProfile. They are then set back from userProfile, so the screen shows
                    // what AppPreferences returns.
                    this.firstName = findViewById<EditText>(ViewIds.edtProfileFirstName)
                      .text.toString().trim()
                    this.lastName = findViewById<EditText>(ViewIds.edtProfileLastName)
                      .text.toString().trim()
                  }
                  // Set new names on their respective input fields
                  findViewById<EditText>(ViewIds.edtProfileFirstName)
                    .setText(userProfile?.firstName)
                  findViewById<EditText>(ViewIds.edtProfileLastName)
                    .setText(userProfile?.lastName)
                  // If userProfile returns the non-blank names just stored, the check in this
                  // override passes and the activity closes, giving the caller result code 200.
                  onBackPressed()
                }
              })
            }
          }
        }
      }

      // The code and body are ignored here; the user sees the generic err_message string in a
      // snackbar on the root layout.
      override fun onFailed(code: Int, body: JsonElement?) {
        progressDialog?.dismiss()
        progressDialog?.setOnDismissCallback(object : DialogCallback {
          override fun onDismissed(dialog: LoadingDialog) {
            val layout = findViewById<ConstraintLayout>(ViewIds.updateProfileRootView)
            val message = getString(R.string.err_message)
            AppHelper.showErrorSnackbar(this@EditProfileActivity,
              layout, message)
          }
        })
      }
    }
    updateCall = ProfileUpdate(this, userId,
      firstName, lastName, callBack).send()
  }

  /**
   * Checks the first name before the last, so at most one field shows an error per call. Each
   * field is trimmed of characters up to and including space, so "  Ann " becomes "Ann" and a
   * field holding only spaces counts as empty. A non-empty name that fails AppHelper.isAlphabetic
   * gets the invalid-name message rather than the required-name one.
   */
  private fun validateInputs(): Boolean {
    var result: Boolean
    // Assign field text to local variable
    val firstName = findViewById<EditText>(ViewIds.edtProfileFirstName)
      .text.toString().trim { it <= ' ' }

    when {
      firstName.isEmpty() -> {
        // Show error message to user
        findViewById<TextInputLayout>(ViewIds.tilProfileFirstName).error =
          getString(R.string.err_fname_is_required)

        // Refocus the edittext
        findViewById<TextInputLayout>(ViewIds.tilProfileFirstName).requestFocus()
        result = false
      }
      !AppHelper.isAlphabetic(firstName) -> {
        // Show error message to user
        findViewById<TextInputLayout>(ViewIds.tilProfileFirstName).error =
          getString(R.string.err_fname_invalid)

        // Refocus the edittext
        findViewById<EditText>(ViewIds.edtProfileFirstName).requestFocus()
        result = false
      }
      else -> {
        // Assign field text to local variable
        val lastName = findViewById<EditText>(ViewIds.edtProfileLastName)
          .text.toString().trim { it <= ' ' }

        when {
          lastName.isEmpty() -> {
            // Show error message to user
            findViewById<TextInputLayout>(ViewIds.tilProfileLastName).error =
              getString(R.string.err_lname_is_required)

            // Refocus the edittext
            findViewById<TextInputLayout>(ViewIds.tilProfileLastName).requestFocus()
            result = false
          }
          !AppHelper.isAlphabetic(lastName) -> {
            // Show error message to user
            findViewById<TextInputLayout>(ViewIds.tilProfileLastName).error =
              getString(R.string.err_lname_invalid)

            // Refocus the edittext
            findViewById<EditText>(ViewIds.edtProfileLastName).requestFocus()
            result = false
          }
          else -> result = true
        }
      }
    }
    return result
  }

  /**
   * The back key, the toolbar arrow and the success path all come through here. While either
   * stored name is null or blank, a snackbar explains the problem and the activity stays open.
   */
  override fun onBackPressed() {
    AppHelper.hideKeyboard(this)

    // Check if user's profile is empty
    if ((userProfile?.firstName.isNullOrBlank()) ||
      (userProfile?.lastName.isNullOrBlank())) {
      // Show error message
      AppHelper.showErrorSnackbar(
        this, findViewById(android.R.id.content),
        getString(R.string.edit_profile_save_error)
      )
    } else {
      super.onBackPressed()
    }
  }

  /**
   * Matches the clicked view by equality with the button found by id; only the update button is
   * handled.
   */
  override fun onClick(view: View?) {
    when (view) {
      findViewById<Button>(ViewIds.btnUpdateProfile) -> {
        // Errors from an earlier attempt are switched off before validation, which may set them
        // again.
        findViewById<TextInputLayout>(ViewIds.tilProfileFirstName)
          .isErrorEnabled = false
        findViewById<TextInputLayout>(ViewIds.tilProfileLastName)
          .isErrorEnabled = false
        if (validateInputs()) {
          // Hide keyboard
          AppHelper.hideKeyboard(this)

          // Check network availability
          if (networkChecker!!.isOnline()) {
            // Show loading dialog
            progressDialog?.show(getString(R.string.please_wait_))

            // The loading dialog shown just above is dismissed in the code-0, code-1 and onFailed
            // paths of updateProfile's callback.
            updateProfile()
          } else {
            // Tell user no network available
            val layout = findViewById<ConstraintLayout>(ViewIds.updateProfileRootView)
            val message = getString(R.string.err_no_connection)
            AppHelper.showErrorSnackbar(this, layout,
              message)
          }
        }
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    AppHelper.setImmersiveMode(this)
    setContentView(R.layout.activity_edit_profile)

    initViews()
    setClickListeners()
  }

  override fun onDestroy() {
    // Unregister broadcast receiver
    try {
      // Wrapped because unregisterReceiver throws for a receiver that is not registered, and
      // reading the lateinit field throws if onCreate stopped before initViews set it. Both
      // exceptions are swallowed.
      unregisterReceiver(notificationReceiver)
    } catch (ignore: Exception) {
    }
    // Remove pending api calls from the queue
    if (updateCall != null) updateCall?.cancel()
    super.onDestroy()
  }

}
