/*
 * Lets a signed-in user change their password. On creation it shows a loading dialog, checks
 * connectivity and asks the server for the account's password status, whose isNative value sets
 * mode. Mode decides whether the current-password card is shown, validated and sent: mode 1
 * requires it, and any other value hides it and sends an empty string. Submitting validates the
 * three fields, then sends a change request with the user id from AppPreferences. Replies with
 * status 1 or 0 dismiss the dialog and show the server's message, and the request field holds the
 * latest call so onDestroy can cancel it.
 */
package com.evmedor.sacred.screen

import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.network.request.ChangePasswordRequest
import app.network.request.CommentCallback
import app.network.request.PasswordStatusRequest
import app.facebook.auth.AppHelper
import app.facebook.auth.AppPreferences
import app.facebook.auth.NetworkChecker
import app.ui.dialog.LoadingDialog
import com.evmedor.sacred.R
import com.evmedor.sacred.service.NotificationReceiver
import com.google.gson.JsonElement
import kotlinx.android.synthetic.main.activity_change_password.*
import retrofit2.Call

class ChangePasswordActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Defaults to 1, so the current password stays required until a status reply carries an
     * isNative value.
     */
    private var mode = 1
    /**
     * Holds only the most recent call, so submitting replaces the reference to the status call.
     */
    private var request: Call<JsonElement>? = null
    private var session: AppPreferences? = null
    private var progressDialog: LoadingDialog? = null
    private var networkChecker: NetworkChecker? = null
    /**
     * Assigned in initialize before it is registered, and unregistered in onDestroy.
     */
    private lateinit var notificationReceiver: NotificationReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppHelper.setImmersiveMode(this)

        setContentView(R.layout.activity_change_password)

        initialize()
        setListeners()
        
    }

    private fun setListeners() {
        btnSubmit.setOnClickListener(this)
    }

    private fun initialize() {
        session = AppPreferences(this)
        networkChecker = NetworkChecker(this)
        progressDialog = LoadingDialog(this)

        notificationReceiver = NotificationReceiver(this)
        // Listens for the "Notification" action for as long as this activity lives.
        registerReceiver(notificationReceiver, IntentFilter("Notification"))

        progressDialog?.show(getString(R.string.please_wait_))
        // The form stays hidden until the status call succeeds with status 1.
        itemRootView.visibility = View.GONE
        // The !! relies on networkChecker having been assigned a few lines above.
        if (networkChecker!!.isOnline()){
            loadStatus()
        }else{
            AppHelper.showErrorSnackbar(this, changePasswordRootView, getString(R.string.err_no_connection))
            onBackPressed()
        }

        setupToolbar()
    }

    private fun loadStatus() {
        val statusRequest = PasswordStatusRequest(this, session?.userId!!, object: CommentCallback{
            override fun onSuccess(statusCode: Int, content: JsonElement?){
                if (content != null){
                    //is native
                    if (content.asJsonObject.has("isNative")){
                        // For example, isNative 0 hides the current-password card, and
                        // submitPassword then sends "" as the current password and "0" as the
                        // mode.
                        mode = content.asJsonObject.get("isNative").asInt
                    }
                    // 1 = success, 0 = error
                    when (statusCode){
                        1 -> {
                            progressDialog?.dismiss()
                            // View updates run in the dismiss callback, so they happen as the
                            // dialog closes.
                            progressDialog?.setOnDismissCallback {
                                itemRootView.visibility = View.VISIBLE
                                if (mode == 1){
                                    cardCurrentPassword.visibility = View.VISIBLE
                                }else{
                                    cardCurrentPassword.visibility = View.GONE
                                }
                            }
                        }
                        0 -> {
                            progressDialog?.dismiss()
                            progressDialog?.setOnDismissCallback {
                                // The message is read from the JSON key named by the
                                // response_message_API string resource.
                                AppHelper.showErrorSnackbar(this@ChangePasswordActivity,
                                    changePasswordRootView, content.asJsonObject.get(getString(R.string.response_message_API)).asString)
                            }
                        }
                    }
                }
            }

            // The reply content is ignored here, and a generic error is shown instead.
            override fun onFailed(statusCode: Int, content: JsonElement?){
                progressDialog?.dismiss()
                progressDialog?.setOnDismissCallback {
                    AppHelper.showErrorSnackbar(this@ChangePasswordActivity, changePasswordRootView, getString(R.string.err_message))
                }
            }
        })
        // fetch returns the Call that onDestroy cancels.
        request = statusRequest.fetch()
    }

    override fun onClick(v: View?) {
        // Compares v with the btnSubmit instance, which is the only view given this listener.
        when(v){
            btnSubmit -> {
                // Clears old errors, so only the first field that fails this round shows one.
                tilCurrentPassword.isErrorEnabled = false
                tilNewPassword.isErrorEnabled = false
                tilConfirmNewPassword.isErrorEnabled = false
                val validated = validateInputs()
                if (!validated){
                    return
                }
                if (networkChecker!!.isOnline()){
                    // The dialog opens before the request so that either callback can dismiss it.
                    progressDialog?.show(getString(R.string.please_wait_))
                    AppHelper.hideKeyboard(this)

                    submitPassword()
                }else{
                    AppHelper.showErrorSnackbar(this, changePasswordRootView, getString(R.string.err_no_connection))
                }
            }
        }
    }

    private fun submitPassword() {
        // The current password is sent trimmed, and only in mode 1.
        val currentPassword = if (mode == 1) edtCurrentPassword.text.toString().trim() else ""
        val newPassword = edtNewPassword.text.toString().trim()
        // Mode is sent as a string, for example "1".
        val changeRequest = ChangePasswordRequest(this, session?.userId!!, currentPassword, newPassword, mode.toString(), object: CommentCallback{
            override fun onSuccess(statusCode: Int, content: JsonElement?){
                if (content != null){
                    // 1 = success, 0 = error
                    when (statusCode){
                        1 -> {
                            progressDialog?.dismiss()
                            progressDialog?.setOnDismissCallback {
                                // All three fields are cleared after both success and server
                                // error.
                                edtCurrentPassword.setText("")
                                edtNewPassword.setText("")
                                edtConfirmNewPassword.setText("")
                                Toast.makeText(this@ChangePasswordActivity,
                                    content.asJsonObject.get(getString(R.string.response_message_API)).asString,
                                    Toast.LENGTH_LONG).show()
                                // A Toast is used because it outlives the activity, which closes
                                // right after.
                                onBackPressed()

                            }
                        }
                        0 -> {
                            progressDialog?.dismiss()
                            progressDialog?.setOnDismissCallback {
                                edtCurrentPassword.setText("")
                                edtNewPassword.setText("")
                                edtConfirmNewPassword.setText("")
                                AppHelper.showErrorSnackbar(this@ChangePasswordActivity,
                                    changePasswordRootView, content.asJsonObject.get(getString(R.string.response_message_API)).asString)
                            }
                        }
                    }
                }
            }

            override fun onFailed(statusCode: Int, content: JsonElement?){
                progressDialog?.dismiss()
                progressDialog?.setOnDismissCallback {
                    AppHelper.showErrorSnackbar(this@ChangePasswordActivity, changePasswordRootView, getString(R.string.err_message))
                }
            }
        })
        // send returns the Call, which replaces the stored status call.
        request = changeRequest.send()
    }

    private fun setupToolbar(){
        val toolbar: Toolbar = findViewById(R.id.toolbar)

        setSupportActionBar(toolbar)
        val actionbar = supportActionBar
        supportActionBar?.setTitle(getString(R.string.change_password_tittle))
        actionbar?.setDisplayHomeAsUpEnabled(true)
        actionbar?.setHomeAsUpIndicator(R.drawable.ic_back)
        // The navigation icon behaves like the system back action.
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleAppearance)
    }

    override fun onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and that exception is swallowed here.
        try {
            unregisterReceiver(notificationReceiver)
        }catch (e: Exception){}

        // Cancels whichever call request last referenced, whether status or change.
        request?.cancel()

        super.onDestroy()
    }

    /**
     * Checks run in order and stop at the first failure, which sets that field's error and focus.
     * The method returns true only if every check passes. trim { it <= ' ' } strips spaces and
     * control characters, so "  abc1234 " becomes 7 characters and fails the minimum of 8.
     */
    private fun validateInputs(): Boolean {
        // The current password is only validated in mode 1, which matches whether its card is
        // shown.
        if (mode == 1){
            if (edtCurrentPassword.text.toString().trim { it <= ' ' }.isEmpty()){
                tilCurrentPassword.error = getString(R.string.err_current_password_is_required)
                edtCurrentPassword.requestFocus()
                return false
            }

            if (edtCurrentPassword.text.toString().trim { it <= ' ' }.length < 8){
                tilCurrentPassword.error = getString(R.string.err_password_min_length)
                edtCurrentPassword.requestFocus()
                return false
            }
        }

        if (edtNewPassword.text.toString().trim { it <= ' ' }.isEmpty()){
            tilNewPassword.error = getString(R.string.err_new_password_is_required)
            edtNewPassword.requestFocus()
            return false
        }

        // The new password must be at least 8 characters after trimming.
        if (edtNewPassword.text.toString().trim { it <= ' ' }.length < 8){
            tilNewPassword.error = getString(R.string.err_password_min_length)
            edtNewPassword.requestFocus()
            return false
        }

        if (edtConfirmNewPassword.text.toString().trim { it <= ' ' }.isEmpty()){
            tilConfirmNewPassword.error = getString(R.string.err_confirm_password_is_required)
            edtConfirmNewPassword.requestFocus()
            return false
        }

        // The confirm field is held to the same 8-character minimum as the new password.
        if (edtConfirmNewPassword.text.toString().trim { it <= ' ' }.length < 8){
            tilConfirmNewPassword.error = getString(R.string.err_password_min_length)
            edtConfirmNewPassword.requestFocus()
            return false
        }

        // Compares the untrimmed text, so "password1" and "password1 " do not match even though
        // both pass the trimmed length checks.
        if (edtNewPassword.text.toString() != edtConfirmNewPassword.text.toString()){
            tilConfirmNewPassword.error = getString(R.string.err_password_mismatch)
            edtNewPassword.requestFocus()
            return false
        }

        // Reached only when every required field is filled, long enough and matching.
        return true
    }

}
