/*
 * Drives a password-reset screen: the user enters an email, a reset token and a new password
 * twice, the input is checked on the device, and a reset request is sent only when the device is
 * online. onCreate sets up the toolbar and submit button. A click clears earlier errors, runs
 * validateInputs, checks the connection, shows the loading dialog and calls requestPasswordReset.
 * That method builds a ResetPasswordRequest whose callback dismisses the dialog and reacts to the
 * result tag. The call it returns is kept so onDestroy can cancel it, and most view lookups go
 * through findViewCached.
 */
package com.evmedor.sacred.screen.membership

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.evmedor.sacred.R
import com.google.android.material.textfield.TextInputLayout
import app.ui.dialog.LoadingDialog
import com.evmedor.sacred.R.id as ViewIds
import app.network.request.CommentCallback
import app.network.request.ResetPasswordRequest
import app.facebook.auth.NetworkChecker
import app.facebook.auth.AppHelper
import com.google.gson.JsonElement
import retrofit2.Call

class RecoverPasswordActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Created in onCreate; onClick dereferences it with !!, so it must exist before any click
     * arrives.
     */
    private var connectionChecker: NetworkChecker? = null
    private var progressDialog: LoadingDialog? = null
    /**
     * Holds the last call returned by send(); each submit replaces it, and it stays null until a
     * request is made.
     */
    private var pendingCall: Call<JsonElement>? = null
    /**
     * Maps a view id to its view; created lazily by findViewCached, not here.
     */
    private var viewCache: HashMap<Int, View>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppHelper.utils.setImmersiveMode(this)
        setContentView(R.layout.activity_recover_password)
        connectionChecker = NetworkChecker(this)
        progressDialog = LoadingDialog(this)
        setupToolbar()
        setupSubmitButton()
    }

    override fun onClick(v: View?) {
        // Only the submit button is handled; any other view or a null view is ignored.
        if (v != null && v.id == R.id.btnSetNewPassword) {
            // Errors from the previous attempt are cleared first, so a field that is now valid
            // does not keep an old message.
            findViewCached<TextInputLayout>(ViewIds.tilRecoverEmail).error = null
            findViewCached<TextInputLayout>(ViewIds.tilToken).error = null
            findViewCached<TextInputLayout>(ViewIds.tilNewPassword).error = null
            findViewCached<TextInputLayout>(ViewIds.tilConfirmNewPassword).error = null

            if (validateInputs()) {
                val utils = AppHelper.utils
                utils.hideKeyboard(this)
                // Connectivity is checked only after validation passes, so an offline user still
                // sees field errors first.
                if (connectionChecker!!.isConnected()) {
                    progressDialog?.show(getString(R.string.please_wait_))
                    requestPasswordReset()
                } else {
                    utils.showErrorSnackbar(this, findViewCached(ViewIds.layoutRootView), getString(R.string.err_no_connection))
                }
            }
        }
    }

    override fun onDestroy() {
        // Stops the in-flight request when the screen is destroyed; the call does nothing if no
        // request was ever sent.
        pendingCall?.cancel()
        super.onDestroy()
    }

    fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        supportActionBar?.title = getString(R.string.recover_password)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@RecoverPasswordActivity.onBackPressed()
            }
        })
        toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleAppearance)
        // When the screen is opened with an "email" extra, the email is prefilled and focus goes
        // to the token field, since the email is already known; otherwise focus starts on an empty
        // email field.
        if (intent.hasExtra("email")) {
            findViewCached<EditText>(ViewIds.edtRecoverEmail)
                .setText(intent.getStringExtra("email"))
            findViewCached<EditText>(ViewIds.edtToken).requestFocus()
        } else {
            findViewCached<EditText>(ViewIds.edtRecoverEmail).setText("")
            findViewCached<EditText>(ViewIds.edtRecoverEmail).requestFocus()
        }
    }

    fun setupSubmitButton() {
        val btnSubmit: Button = findViewCached(ViewIds.btnSetNewPassword)
        btnSubmit.setOnClickListener(this)
    }

    fun requestPasswordReset() {
        // These are trimmed as in validateInputs, so the password sent is the one confirmed.
        val email = findViewCached<EditText>(ViewIds.edtRecoverEmail).text.toString().trim { it <= ' ' }
        val token = findViewCached<EditText>(ViewIds.edtToken).text.toString().trim { it <= ' ' }
        val newPassword = findViewCached<EditText>(ViewIds.edtNewPassword).text.toString().trim { it <= ' ' }
        // The callback's tag selects the outcome: 1 means the reset succeeded and 0 means the
        // server rejected it.
        val requestModel = ResetPasswordRequest(this, email, token, newPassword, object : CommentCallback {
            override fun onFailed(tag: Int, errorResponse: JsonElement?) {
                if (progressDialog?.isShowing!!) progressDialog?.dismiss()
                progressDialog?.setOnDismissCallback({
                    AppHelper.utils.showErrorSnackbar(
                        this@RecoverPasswordActivity,
                        findViewCached(ViewIds.layoutRootView),
                        getString(R.string.err_message)
                    )
                })
            }

            override fun onSuccess(tag: Int, response: JsonElement?) {
                // A null response returns at once, before any change to the dialog or the fields.
                if (response == null) return
                // A tag other than 1 or 0 matches no branch, so nothing further happens.
                when (tag) {
                    // Password was reset: show the server message and go to login with the email filled in
                    1 -> {
                        progressDialog?.dismiss()
                        progressDialog?.setOnDismissCallback({
                            // The message shown is read from the response object under the key
                            // stored in R.string.response_message_API.
                            val responseJson = response.asJsonObject
                            Toast.makeText(
                                this@RecoverPasswordActivity,
                                responseJson.get(getString(R.string.response_message_API)).asString,
                                Toast.LENGTH_LONG
                            ).show()
                            startActivity(
                                Intent(this@RecoverPasswordActivity, LoginActivity::class.java)
                                    .putExtra("email", findViewCached<EditText>(ViewIds.edtRecoverEmail).text.toString())
                            )
                        })
                    }
                    // Server rejected the request: show its message and clear the password fields
                    0 -> {
                        progressDialog?.dismiss()
                        progressDialog?.setOnDismissCallback({
                            val responseJson = response.asJsonObject
                            AppHelper.utils.showErrorSnackbar(
                                this@RecoverPasswordActivity,
                                findViewCached(ViewIds.layoutRootView),
                                responseJson.get(getString(R.string.response_message_API)).asString
                            )
                        })
                        // The password fields are cleared right away, not inside the dismiss
                        // callback, so both must be typed again before a retry.
                        findViewCached<EditText>(ViewIds.edtNewPassword).setText("")
                        findViewCached<EditText>(ViewIds.edtConfirmNewPassword).setText("")
                    }
                }
            }
        })
        // The returned call is kept so onDestroy can cancel it.
        pendingCall = requestModel.send()
    }

    fun validateInputs(): Boolean {
        val email = findViewCached<EditText>(ViewIds.edtRecoverEmail).text.toString().trim { it <= ' ' }
        // The checks run in a fixed order, and the first failure sets its error, focuses its field
        // and returns false, so each attempt shows only one error.
        if (email.isEmpty()) {
            findViewCached<TextInputLayout>(ViewIds.tilRecoverEmail).error = getString(R.string.err_email_address_is_required)
            findViewCached<EditText>(ViewIds.edtRecoverEmail).requestFocus()
            return false
        }
        if (!AppHelper.utils.isValidEmail(findViewCached<EditText>(ViewIds.edtRecoverEmail).text.toString().trim { it <= ' ' })) {
            findViewCached<TextInputLayout>(ViewIds.tilRecoverEmail).error = getString(R.string.err_invalid_email)
            findViewCached<EditText>(ViewIds.edtRecoverEmail).requestFocus()
            return false
        }
        if (findViewCached<EditText>(ViewIds.edtToken).text.toString().trim { it <= ' ' }.isEmpty()) {
            findViewCached<TextInputLayout>(ViewIds.tilToken).error = getString(R.string.err_token_is_required)
            findViewCached<EditText>(ViewIds.edtToken).requestFocus()
            return false
        }
        if (findViewCached<EditText>(ViewIds.edtNewPassword).text.toString().trim { it <= ' ' }.isEmpty()) {
            findViewCached<TextInputLayout>(ViewIds.tilNewPassword).error = getString(R.string.err_password_is_required)
            findViewCached<EditText>(ViewIds.edtNewPassword).requestFocus()
            return false
        }
        // Length is measured after trimming: " abc1234 " leaves 7 characters and is rejected,
        // while "abcd1234" has 8 and passes.
        if (findViewCached<EditText>(ViewIds.edtNewPassword).text.toString().trim { it <= ' ' }.length < 8) {
            findViewCached<TextInputLayout>(ViewIds.tilNewPassword).error = getString(R.string.err_password_min_length)
            findViewCached<EditText>(ViewIds.edtNewPassword).requestFocus()
            return false
        }
        val newPassword = findViewCached<EditText>(ViewIds.edtNewPassword).text.toString().trim { it <= ' ' }
        val confirmPassword = findViewCached<EditText>(ViewIds.edtConfirmNewPassword).text.toString().trim { it <= ' ' }
        if (confirmPassword.isEmpty()) {
            findViewCached<TextInputLayout>(ViewIds.tilConfirmNewPassword).error = getString(R.string.err_re_enter_password)
            findViewCached<EditText>(ViewIds.edtConfirmNewPassword).requestFocus()
            return false
        }
        // Both values are trimmed before the comparison, so "secret123 " matches "secret123".
        if (newPassword != confirmPassword) {
            // On a mismatch only the confirmation field is emptied, and its error is set on the
            // EditText itself rather than on its TextInputLayout.
            findViewCached<EditText>(ViewIds.edtConfirmNewPassword).setText("")
            findViewCached<EditText>(ViewIds.edtConfirmNewPassword).error = getString(R.string.err_password_mismatch)
            findViewCached<EditText>(ViewIds.edtConfirmNewPassword).requestFocus()
            return false
        }
        return true
    }

    // Looks views up once by id and keeps them for later calls
    @Suppress("UNCHECKED_CAST")
    fun <T : View?> findViewCached(id: Int): T {
        // The map is created on first use.
        if (viewCache == null) viewCache = HashMap()
        var view: View? = viewCache!![id]
        // A cached null counts as a miss, so an id that has no view is looked up again on every
        // call.
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        // The cast is unchecked because of type erasure, so a wrong T surfaces as a
        // ClassCastException where the caller uses the result, not here.
        return view as T
    }
}
