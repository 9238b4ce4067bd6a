/*
 * Lets a user confirm an email account by entering a token, or ask for a new token, using the
 * email address saved in AppPreferences. onCreate creates the network checker, preferences and
 * loading dialog that the click handler and request callbacks later use. A tap on the verify
 * button validates the field, checks connectivity, shows the dialog and calls verifyToken. A tap
 * on the resend link skips validation and calls resendToken. Each request callback dismisses the
 * dialog and registers a dismiss callback that shows feedback, and a successful verification
 * stores profile fields and moves to HomeActivity.
 */
package com.evmedor.sacred.screen.membership

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.evmedor.sacred.R
import com.evmedor.sacred.screen.HomeActivity
import app.ui.dialog.LoadingDialog
import app.ui.dialog.listener.DialogCallback
import app.facebook.auth.AppHelper
import app.facebook.auth.AppPreferences
import app.facebook.auth.NetworkChecker
import app.network.request.CommentCallback
import app.network.request.EmailTokenVerify
import app.network.request.ResendTokenRequest
import com.google.gson.JsonElement
import kotlinx.android.synthetic.main.activity_verification.*
import retrofit2.Call

class VerificationActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Holds the call most recently started by either request method so onDestroy can cancel it;
     * each new request overwrites it, so an earlier call that is still running is no longer
     * reachable from here.
     */
    private var request: Call<JsonElement>? = null
    /**
     * Assigned in onCreate; onClick dereferences it with !!, so it relies on onCreate having run
     * first.
     */
    private var connectionChecker: NetworkChecker? = null
    /**
     * Receives the profile fields after a successful verification; the email itself is read
     * through separate AppPreferences instances created in the request methods.
     */
    private var userSession: AppPreferences? = null
    /**
     * Shared by both requests. Only onFailed, and onSuccess with non-null content and status 0 or
     * 1, dismiss it; any other success result leaves it showing.
     */
    private var progressDialog: LoadingDialog? = null

    /**
     * Both views report to this activity's onClick, which tells them apart by view id.
     */
    private fun setClickListeners() {
        btnVerify.setOnClickListener(this)
        tvResendToken.setOnClickListener(this)
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        supportActionBar?.title = getString(R.string.verification)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        // The navigation arrow calls onBackPressed, so it acts like the system back action.
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
        toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleAppearance)
    }

    /**
     * Asks the server to send a new token to the stored email; the !! throws if no email has been
     * saved. The server's message is shown as a snackbar for both status 1 and status 0, and the
     * generic error text is shown on failure.
     */
    private fun resendToken() {
        val email = AppPreferences(this).email!!

        request =
            ResendTokenRequest(this, email, object : CommentCallback {
                override fun onFailed(errCode: Int, content: JsonElement?) {
                    if (null != progressDialog) {
                        progressDialog!!.dismiss()
                    }
                    // The dismiss callback is registered after dismiss() has already been called
                    // on the line above.
                    progressDialog?.setOnDismissCallback(object : DialogCallback {
                        override fun onDismissed(dialog: LoadingDialog) {
                            AppHelper.utils.showErrorSnackbar(
                                this@VerificationActivity,
                                layoutRootView,
                                getString(R.string.err_message)
                            )
                        }
                    })
                }

                override fun onSuccess(statusCode: Int, content: JsonElement?) {
                    if (content != null) {
                        // Both status values read the message from the JSON field whose key is the
                        // string resource response_message_API; asString throws if that field is
                        // absent.
                        if (statusCode == 1) {
                            if (null != progressDialog) {
                                progressDialog!!.dismiss()
                            }
                            progressDialog?.setOnDismissCallback(object : DialogCallback {
                                override fun onDismissed(dialog: LoadingDialog) {
                                    AppHelper.utils.showErrorSnackbar(
                                        this@VerificationActivity,
                                        layoutRootView,
                                        content.asJsonObject.get(getString(R.string.response_message_API)).asString
                                    )
                                }
                            })
                        } else if (statusCode == 0) {
                            if (null != progressDialog) {
                                progressDialog!!.dismiss()
                            }
                            progressDialog?.setOnDismissCallback(object : DialogCallback {
                                override fun onDismissed(dialog: LoadingDialog) {
                                    AppHelper.utils.showErrorSnackbar(
                                        this@VerificationActivity,
                                        layoutRootView,
                                        content.asJsonObject.get(getString(R.string.response_message_API)).asString
                                    )
                                }
                            })
                        }
                    }
                }
            }).send()
    }

    /**
     * Trims every character at or below a space, which covers spaces and control characters. For
     * example, "  \t" becomes empty, so the layout shows the required error, the field takes focus
     * and the method returns false.
     */
    private fun validateToken(): Boolean {
        val token = edtVerifyToken.text.toString().trim { it <= ' ' }

        if (token.isEmpty()) {
            tilVerifyToken.error = (getString(R.string.err_token_is_required))
            edtVerifyToken.requestFocus()
            return false
        }
        return true
    }

    private fun verifyToken() {
        // Uses the same trim rule as validateToken, so the token that is sent matches the one that
        // was checked.
        val token = edtVerifyToken.text.toString().trim { it <= ' ' }
        val email = AppPreferences(this).email!!

        request =
            EmailTokenVerify(this, email, token, object : CommentCallback {
                override fun onFailed(errCode: Int, content: JsonElement?) {
                    if (null != progressDialog) {
                        progressDialog!!.dismiss()
                    }
                    progressDialog?.setOnDismissCallback(object : DialogCallback {
                        override fun onDismissed(dialog: LoadingDialog) {
                            AppHelper.utils.showErrorSnackbar(
                                this@VerificationActivity,
                                layoutRootView,
                                getString(R.string.err_message)
                            )
                        }
                    })
                }

                override fun onSuccess(statusCode: Int, content: JsonElement?) {
                    if (content != null) {
                        if (statusCode == 1) {
                            // Profile fields are copied only when a "content" key exists and is
                            // not JSON null; each get(...).asString throws if one of the five
                            // fields is missing or null.
                            if (content.asJsonObject.has("content")) {
                                val contentElement = content.asJsonObject.get("content")
                                if (!contentElement.isJsonNull) {
                                    val objContent = contentElement.asJsonObject
                                    // The safe calls skip the writes if userSession is null, which
                                    // only happens when onCreate has not run.
                                    userSession?.userId = objContent.get("userId").asString
                                    userSession?.firstName = objContent.get("firstName").asString
                                    userSession?.lastName = objContent.get("lastName").asString
                                    userSession?.profilePhoto = objContent.get("profilePhoto").asString
                                    userSession?.accessToken = objContent.get("accessToken").asString
                                }
                            }

                            if (null != progressDialog) {
                                progressDialog!!.dismiss()
                            }
                            progressDialog?.setOnDismissCallback(object : DialogCallback {
                                override fun onDismissed(dialog: LoadingDialog) {
                                    Toast.makeText(this@VerificationActivity, content.asJsonObject.get(getString(R.string.response_message_API)).asString, Toast.LENGTH_LONG).show()
                                    // finishAffinity closes this activity and the ones below it in
                                    // the task that share its affinity, so back from HomeActivity
                                    // does not return to this screen.
                                    startActivity(Intent(this@VerificationActivity, HomeActivity::class.java))
                                    finishAffinity()
                                }
                            })
                        } else if (statusCode == 0) {
                            if (null != progressDialog) {
                                progressDialog!!.dismiss()
                            }
                            progressDialog?.setOnDismissCallback(object : DialogCallback {
                                override fun onDismissed(dialog: LoadingDialog) {
                                    AppHelper.utils.showErrorSnackbar(
                                        this@VerificationActivity,
                                        layoutRootView,
                                        content.asJsonObject.get(getString(R.string.response_message_API)).asString
                                    )
                                }
                            })
                        }
                    }
                }
            }).send()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnVerify -> {
                // Clears the previous error first, so a corrected entry no longer shows the old
                // message.
                tilVerifyToken.error = null
                if (validateToken()) {
                    AppHelper.utils.hideKeyboard(this)
                    // Connectivity is checked before the dialog is shown, so an offline tap
                    // produces only a snackbar and no request.
                    if (connectionChecker!!.isConnected()) {
                        progressDialog?.show(getString(R.string.please_wait_))
                        verifyToken()
                    } else {
                        AppHelper.utils.showErrorSnackbar(this, layoutRootView, getString(R.string.err_no_connection))
                    }
                }
            }
            // Resending needs no input from the field, so validation is skipped.
            R.id.tvResendToken -> {
                AppHelper.utils.hideKeyboard(this)
                if (connectionChecker!!.isConnected()) {
                    progressDialog?.show(getString(R.string.please_wait_))
                    resendToken()
                } else {
                    AppHelper.utils.showErrorSnackbar(this, layoutRootView, getString(R.string.err_no_connection))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContentView so the window flags are applied before the layout is
        // inflated.
        AppHelper.utils.setFullScreen(this)
        setContentView(R.layout.activity_verification)

        connectionChecker = NetworkChecker(this)
        userSession = AppPreferences(this)
        // These objects must exist before setClickListeners makes the buttons live, because
        // onClick and the callbacks use them.
        progressDialog = LoadingDialog(this)

        setupToolbar()
        setClickListeners()
    }

    override fun onDestroy() {
        // Cancels only the call held in request, if there is one, before the activity is torn
        // down.
        request?.cancel()
        super.onDestroy()
    }
}
