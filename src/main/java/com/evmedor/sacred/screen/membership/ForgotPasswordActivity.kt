/*
 * Collects an email address, checks it and sends a password-reset request, then reacts to the
 * numeric status the server returns. Clicking the send button checks the field and connectivity,
 * shows the loading dialog and starts ForgotPasswordRequest. Statuses 0 to 2 and failures dismiss
 * that dialog and attach a dismissal callback that shows the server message or a generic error.
 * Status 1 also stores the email in AppPreferences and opens RecoverPasswordActivity with it,
 * while the already-have-token link opens that screen without an email. The pending call is kept
 * in authCall so onDestroy can cancel it.
 */
package com.evmedor.sacred.screen.membership

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.evmedor.sacred.R
import com.google.gson.JsonElement

import app.ui.dialog.LoadingDialog
import app.ui.dialog.listener.DialogCallback

import app.facebook.auth.AppPreferences
import app.facebook.auth.NetworkChecker
import app.facebook.auth.MessageHelper.Utils

import app.network.request.CommentCallback
import app.network.request.ForgotPasswordRequest

import kotlinx.android.synthetic.main.activity_forgot_password.*

import retrofit2.Call

class ForgotPasswordActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Holds the request in flight so onDestroy can cancel it.
     */
    private var authCall: Call<JsonElement>? = null
    var connectionChecker: NetworkChecker? = null // Checks Network Connectivity
    private var sessionManager: AppPreferences? = null
    private var progressDialog: LoadingDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Utils.setImmersiveMode(this)
        setContentView(R.layout.activity_forgot_password)

        // Helpers are created before the listeners are attached, because the click handler relies
        // on connectionChecker and progressDialog already being set.
        initHelpers()
        setClickListeners()
    }

    override fun onDestroy() {
        // Cancels a request still in flight when the screen is destroyed, so the activity does not
        // wait on a response after it is gone.
        authCall?.cancel()
        super.onDestroy()
    }

    private fun setClickListeners() {
        btnSendResetLink.setOnClickListener(this)
        tvAlreadyHaveToken.setOnClickListener(this)
    }

    private fun sendResetRequest() {
        // The trim drops leading and trailing characters up to and including space, meaning spaces
        // and control characters, the same rule that validateEmail applies.
        val email = edtForgotEmail.text.toString().trim { it <= ' ' }
        authCall = ForgotPasswordRequest(this, email, object : CommentCallback {
            // Only non-null content with status 0, 1 or 2 is handled, and each branch reads the
            // message from the JSON field whose key is the response_message_API string resource.
            override fun onSuccess(statusCode: Int, content: JsonElement?) {
                if (content != null) {
                    when (statusCode) {
                        // Status 0 and status 2 are handled the same way: the server message
                        // appears as an error snackbar on the root layout.
                        0 -> {
                            progressDialog?.dismiss()
                            progressDialog?.setOnDismissCallback(object : DialogCallback {
                                override fun onDismissed(dialog: LoadingDialog) {
                                    Utils.showErrorSnackbar(this@ForgotPasswordActivity, layoutRootView, content.asJsonObject.get(getString(R.string.response_message_API)).asString)
                                }
                            })

                        }
                        1 -> {

                            if (sessionManager != null)
                                // Saves the untrimmed field text, and that is the value forwarded
                                // to RecoverPasswordActivity as the email extra.
                                sessionManager?.email = edtForgotEmail.text.toString()
                            progressDialog?.dismiss()

                            progressDialog?.setOnDismissCallback(object : DialogCallback {
                                override fun onDismissed(dialog: LoadingDialog) {
                                    Toast.makeText(this@ForgotPasswordActivity, content.asJsonObject.get(getString(R.string.response_message_API)).asString, Toast.LENGTH_LONG).show()
                                    startActivity(Intent(this@ForgotPasswordActivity, RecoverPasswordActivity::class.java).putExtra("email", sessionManager?.email))
                                }
                            })

                        }
                        2 -> {
                            progressDialog?.dismiss()
                            progressDialog?.setOnDismissCallback(object : DialogCallback {
                                override fun onDismissed(dialog: LoadingDialog) {
                                    Utils.showErrorSnackbar(this@ForgotPasswordActivity, layoutRootView, content.asJsonObject.get(getString(R.string.response_message_API)).asString)
                                }
                            })
                        }
                    }
                }
            }

            // A failure shows the generic err_message text instead of any server payload; the
            // dialog is dismissed only if it is still showing.
            override fun onFailed(errorCode: Int, error: JsonElement?) {
                if (progressDialog?.isShowing!!)
                    progressDialog?.dismiss()

                progressDialog?.setOnDismissCallback(object : DialogCallback {
                    override fun onDismissed(dialog: LoadingDialog) {
                        Utils.showErrorSnackbar(this@ForgotPasswordActivity, layoutRootView, getString(R.string.err_message))
                    }
                })
            }
        }).send()
    }

    /**
     * Creates the helpers that the click handler and request callbacks use, then sets up the
     * toolbar; onCreate calls this after setContentView, so the toolbar view exists by then.
     */
    private fun initHelpers() {
        connectionChecker = NetworkChecker(this)
        sessionManager = AppPreferences(this)
        progressDialog = LoadingDialog(this)
        setupToolbar()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        supportActionBar?.title = getString(R.string.forgot_password)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        toolbar.setNavigationOnClickListener {
            @Suppress("DEPRECATION")
            onBackPressed()
        }

        toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleAppearance)
    }


    /**
     * Returns false and marks the input layout with an error at the first check that fails,
     * testing for empty before format, so only one message shows. A field holding only spaces
     * trims to empty and gets the required message, not the invalid one.
     */
    private fun validateEmail(): Boolean {
        if (edtForgotEmail.text.toString().trim { it <= ' ' }.isEmpty()) {
            tilForgotEmail.error = getString(R.string.err_email_address_is_required)
            edtForgotEmail.requestFocus()
            return false
        }

        if (!Utils.isValidEmail(edtForgotEmail.text.toString().trim({ it <= ' ' }))) {
            tilForgotEmail.error = getString(R.string.err_invalid_email)
            edtForgotEmail.requestFocus()
            return false
        }
        return true
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btnSendResetLink -> {
                if (validateEmail()) {
                    Utils.hideKeyboard(this)

                    // The loading dialog is shown before the request starts because the response
                    // callbacks dismiss it to reveal their message.
                    if (connectionChecker!!.isConnected()) {
                        progressDialog?.show(getString(R.string.please_wait_))
                        sendResetRequest()
                    } else
                        Utils.showErrorSnackbar(this, layoutRootView, getString(R.string.err_no_connection))
                }
            }

            R.id.tvAlreadyHaveToken -> {
                Utils.hideKeyboard(this)
                // Opens the recovery screen with no email extra, unlike the status-1 path, which
                // passes the saved email.
                startActivity(Intent(this, RecoverPasswordActivity::class.java))
            }
        }
    }
}
