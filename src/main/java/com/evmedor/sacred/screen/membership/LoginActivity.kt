/*
 * Drives the login screen, with an email and password form, Facebook and Google sign-in, and links
 * to password recovery and phone verification. onCreate builds the helpers and the Facebook
 * CallbackManager, and onClick dispatches each tap by view id. The email path validates the
 * fields, shows the loading dialog, and then performLogin sends a LoginRequest whose callback
 * saves the returned profile fields in AppPreferences and picks the next screen from the result
 * code. Each outcome calls dismiss on the dialog and then registers its follow-up work as the
 * dialog's dismiss callback. onActivityResult forwards results to Facebook and handles request
 * code 200 as Google sign-in, and onDestroy cancels the request kept in loginCall.
 */
package com.evmedor.sacred.screen.membership

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.evmedor.sacred.R
import app.network.request.CommentCallback
import app.network.request.LoginRequest
import com.evmedor.sacred.screen.HomeActivity
import app.facebook.auth.AppLog
import app.facebook.auth.AppPreferences
import app.facebook.auth.FacebookLoginHelper
import app.facebook.auth.GoogleSignInHelper
import app.facebook.auth.MessageHelper
import app.facebook.auth.NetworkChecker
import com.facebook.CallbackManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonElement
import app.ui.dialog.LoadingDialog
import app.ui.dialog.listener.DialogCallback
import retrofit2.Call

/**
 * The activity is its own click listener, so the five buttons bound in bindClickListeners all
 * route into the single onClick.
 */
class LoginActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Nullable, but it is set in onCreate, and onClick dereferences it with !!, so clicks rely on
     * onCreate having run first.
     */
    private var connectionChecker: NetworkChecker? = null

    /**
     * Shown only once validation and the connectivity check pass, and dismissed by whichever
     * callback branch runs.
     */
    private var progressDialog: LoadingDialog? = null

    private lateinit var googleUtil: GoogleSignInHelper

    private lateinit var fbLoginUtils: FacebookLoginHelper

    /**
     * Shared by registerCallback in onCreate and by onActivityResult. Facebook results reach the
     * helper's callback only through that forwarding.
     */
    private lateinit var callbackManager: CallbackManager

    /**
     * Receives the profile fields and token from a successful login and is cleared when a login is
     * rejected.
     */
    private var userSession: AppPreferences? = null

    /**
     * Holds the request returned by fetch() so that onDestroy can cancel it.
     */
    private var loginCall: Call<JsonElement>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Immersive mode is applied before setContentView inflates the layout.
        MessageHelper.utils.setImmersiveMode(this)
        setContentView(R.layout.activity_login)
        connectionChecker = NetworkChecker(this)
        userSession = AppPreferences(this)
        googleUtil = GoogleSignInHelper(this)
        fbLoginUtils = FacebookLoginHelper(this)
        // The manager must exist before registerCallback receives it on the next line.
        callbackManager = CallbackManager.Factory.create()
        fbLoginUtils.registerCallback(callbackManager)
        progressDialog = LoadingDialog(this)
        // Besides the action bar, setupToolbar also sets the initial email text and focus from the
        // launching intent.
        setupToolbar()
        bindClickListeners()
    }

    private fun bindClickListeners() {
        findViewById<Button>(R.id.btnLoginFb).setOnClickListener(this)
        findViewById<Button>(R.id.btnLoginGoogle).setOnClickListener(this)
        findViewById<Button>(R.id.btnLogin).setOnClickListener(this)
        findViewById<TextView>(R.id.tvForgotPassword).setOnClickListener(this)
        findViewById<Button>(R.id.btnLoginPhone).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        // A null view gives a null id, which matches no branch, so nothing happens.
        when (view?.id) {
            R.id.btnLoginFb -> {
                if (connectionChecker!!.isConnected()) {
                    fbLoginUtils.logIn()
                } else {
                    MessageHelper.utils.showErrorSnackbar(this,
                        findViewById(R.id.layoutRootView),
                        getString(R.string.err_no_connection)
                    )
                }
            }
            R.id.btnLoginGoogle -> {
                if (connectionChecker!!.isConnected()) {
                    googleUtil.launchSignIn()
                } else {
                    MessageHelper.utils.showErrorSnackbar(this,
                        findViewById(R.id.layoutRootView),
                        getString(R.string.err_no_connection)
                    )
                }

            }
            R.id.btnLogin -> {
                // Earlier error messages are cleared first, so a field that is now valid does not
                // keep showing an old error.
                findViewById<TextInputLayout>(R.id.tilLoginEmail).error = null
                findViewById<TextInputLayout>(R.id.tilLoginPassword).error = null
                if (validateInputs()) {
                    MessageHelper.utils.hideKeyboard(this)
                    if (connectionChecker!!.isConnected()) {
                        // The dialog is shown here, and performLogin's callbacks are what dismiss
                        // it.
                        progressDialog?.show(getString(R.string.please_wait_))
                        performLogin()
                    } else {
                        MessageHelper.utils.showErrorSnackbar(this,
                            findViewById(R.id.layoutRootView),
                            getString(R.string.err_no_connection)
                        )
                    }
                }
            }

            R.id.tvForgotPassword -> {
                startActivity(Intent(this, ForgotPasswordActivity::class.java))
            }

            R.id.btnLoginPhone -> {
                startActivity(Intent(this, PhoneVerificationActivity::class.java))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Every result is forwarded, whatever its request code, and CallbackManager decides
        // whether it belongs to Facebook.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        // Result of the Google sign-in flow
        if (requestCode == 200) {
            // Request code 200 is taken as the Google sign-in result, and the task is built from
            // the returned intent.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException when sign-in failed, and the catch below only logs
                // it without telling the user.
                val account = task.getResult(ApiException::class.java)
                AppLog.log("app", "firebaseAuthWithGoogle:" + account!!.id)
                // The helper receives the same task that was just resolved.
                googleUtil.handleSignInResult(task)
            } catch (e: ApiException) {
                AppLog.log("app", "Google sign in failed:$e")

            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Checks run in a fixed order: empty email, email format, empty password, then password
     * length. The first failure sets its error on the TextInputLayout, focuses the field and
     * returns false. Trimming with it <= ' ' strips spaces and control characters at both ends.
     */
    private fun validateInputs(): Boolean {
        if (findViewById<EditText>(R.id.edtLoginEmail).text.toString().trim { it <= ' ' }.isEmpty()) {
            findViewById<TextInputLayout>(R.id.tilLoginEmail).error =
                getString(R.string.err_email_address_is_required)
            findViewById<EditText>(R.id.edtLoginEmail).requestFocus()
            return false
        } else if (!MessageHelper.utils.isValidEmail(findViewById<EditText>(R.id.edtLoginEmail).text.toString()
                .trim { it <= ' ' })
        ) {
            findViewById<TextInputLayout>(R.id.tilLoginEmail).error =
                getString(R.string.err_invalid_email)
            findViewById<EditText>(R.id.edtLoginEmail).requestFocus()
            return false
        } else if (findViewById<EditText>(R.id.edtLoginPassword).text.toString().trim { it <= ' ' }.isEmpty()) {
            findViewById<TextInputLayout>(R.id.tilLoginPassword).error =
                getString(R.string.err_password_is_required)
            findViewById<EditText>(R.id.edtLoginPassword).requestFocus()
            return false
        } else if (findViewById<EditText>(R.id.edtLoginPassword).text.toString().trim { it <= ' ' }.length < 8) {
            findViewById<TextInputLayout>(R.id.tilLoginPassword).error =
                getString(R.string.err_password_min_length)
            findViewById<EditText>(R.id.edtLoginPassword).requestFocus()
            return false
        }
        return true
    }

    private fun performLogin() {
        // Email and password are sent trimmed, as validation checked them.
        val emailStr = findViewById<EditText>(R.id.edtLoginEmail).text.toString().trim { it <= ' ' }
        val passwordStr = findViewById<EditText>(R.id.edtLoginPassword).text.toString().trim { it <= ' ' }
        // Builds the request with an anonymous callback and keeps the call that fetch() returns.
        loginCall = LoginRequest(this,
            emailStr,
            passwordStr,
            object : CommentCallback {
                override fun onSuccess(code: Int, content: JsonElement?) {
                    // When the body is null, no branch runs and no navigation happens.
                    if (content != null) {
                        // Only codes 1, 2 and 0 are handled. Any other code does nothing.
                        when (code) {
                            // Logged in
                            1 -> {

                                // If code 1 comes without a content key, nothing further happens
                                // in this branch.
                                if (content.asJsonObject.has("content")) {
                                    val contentElement = content.asJsonObject["content"]
                                    // A JSON-null content skips the field copying but still
                                    // dismisses the dialog and navigates.
                                    if (!contentElement.isJsonNull) {
                                        val contentObject = contentElement.asJsonObject
                                        // Each field is written only when it is present and
                                        // non-null, so a stored value whose key is missing or null
                                        // keeps its earlier value.
                                        if (contentObject.has("userId")) {
                                            if (!contentObject["userId"].isJsonNull)
                                                userSession?.userId = contentObject["userId"].asString
                                        }
                                        if (contentObject.has("firstName")) {
                                            if (!contentObject["firstName"].isJsonNull)
                                                userSession?.firstName = contentObject["firstName"].asString
                                        }
                                        if (contentObject.has("lastName")) {
                                            if (!contentObject["lastName"].isJsonNull)
                                                userSession?.lastName = contentObject["lastName"].asString
                                        }
                                        if (contentObject.has("profilePhoto")) {
                                            if (!contentObject["profilePhoto"].isJsonNull)
                                                userSession?.profilePhoto = contentObject["profilePhoto"].asString
                                        }
                                        if (contentObject.has("accessToken")) {
                                            if (!contentObject["accessToken"].isJsonNull)
                                                userSession?.accessToken = contentObject["accessToken"].asString
                                        }
                                        if (contentObject.has("email")) {
                                            if (!contentObject["email"].isJsonNull)
                                                userSession?.email = contentObject["email"].asString
                                        }
                                        if (contentObject.has("contactNumber")) {
                                            if (!contentObject["contactNumber"].isJsonNull)
                                                userSession?.contactNumber = contentObject["contactNumber"].asString
                                        }
                                        if (contentObject.has("verificationStatus")) {
                                            if (!contentObject["verificationStatus"].isJsonNull)
                                                // The verification status string is passed to
                                                // setPending rather than stored as a plain field.
                                                userSession?.setPending(contentObject["verificationStatus"].asString)

                                        }
                                    }

                                    progressDialog?.dismiss()
                                    // The toast text is read from the response key named by the
                                    // response_message_API string resource.
                                    progressDialog?.setOnDismissCallback(object : DialogCallback {
                                        override fun onDismissed(dialog: LoadingDialog) {
                                            Toast.makeText(this@LoginActivity,
                                                content.asJsonObject[getString(R.string.response_message_API)].asString,
                                                Toast.LENGTH_LONG
                                            ).show()
                                            startActivity(Intent(this@LoginActivity,
                                                HomeActivity::class.java))
                                            // finishAffinity closes this activity and those below
                                            // it in the task, so pressing back from Home does not
                                            // return to login.
                                            finishAffinity()
                                        }

                                    })

                                }
                            }

                            // Account still needs verification
                            2 -> {
                                // Code 2 opens verification but does not finish this activity.
                                progressDialog?.dismiss()
                                progressDialog?.setOnDismissCallback(object : DialogCallback {
                                    override fun onDismissed(dialog: LoadingDialog) {
                                        MessageHelper
                                            .utils.showErrorSnackbar(this@LoginActivity,
                                                findViewById(R.id.layoutRootView),
                                                content.asJsonObject[getString(R.string.response_message_API)].asString
                                            )
                                        // Handler() with no argument uses the current thread's
                                        // looper. The 1000 ms delay lets the snackbar appear
                                        // before VerificationActivity opens.
                                        Handler().postDelayed({
                                            // The trimmed email from the form is saved in
                                            // preferences before the verification screen is
                                            // started.
                                            userSession?.email = findViewById<EditText>(R.id.edtLoginEmail).text.toString().trim { it <= ' ' }
                                            startActivity(Intent(this@LoginActivity,
                                                VerificationActivity::class.java))
                                        }, 1000L)
                                    }
                                })

                            }

                            // Login rejected
                            0 -> {
                                progressDialog?.dismiss()
                                progressDialog?.setOnDismissCallback(object : DialogCallback {
                                    override fun onDismissed(dialog: LoadingDialog) {
                                        MessageHelper.utils.showErrorSnackbar(this@LoginActivity,
                                            findViewById(R.id.layoutRootView),
                                            content.asJsonObject[getString(R.string.response_message_API)].asString
                                        )
                                        // On rejection, the stored session is cleared and the
                                        // Google and Facebook sessions are both signed out.
                                        userSession?.resetPreferences()
                                        googleUtil.signOutGoogle()
                                        fbLoginUtils.logOut()

                                    }
                                })
                                // The password field is cleared at once, outside the dismiss
                                // callback.
                                findViewById<EditText>(R.id.edtLoginPassword).setText("")
                            }
                        }
                    }
                }

                // Every failure shows the same generic err_message, whatever the code or response
                // body.
                override fun onFailed(code: Int, response: JsonElement?) {
                    progressDialog?.dismiss()
                    progressDialog?.setOnDismissCallback(object : DialogCallback {
                        override fun onDismissed(dialog: LoadingDialog) {
                            MessageHelper.utils.showErrorSnackbar(this@LoginActivity,
                                findViewById(R.id.layoutRootView),
                                getString(R.string.err_message)
                            )
                        }
                    })
                }

            }).fetch()
    }

    private fun setupToolbar() {
        // Sets up the back-arrow toolbar, with its navigation click calling onBackPressed.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.title = getString(R.string.login)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleAppearance)
        // When the launching intent carries an email extra, it fills the email field and focus
        // moves to the password. Otherwise the email is cleared and focused.
        if (intent.hasExtra("email")) {
            findViewById<EditText>(R.id.edtLoginEmail).setText(intent.getStringExtra("email"))
            findViewById<EditText>(R.id.edtLoginPassword).requestFocus()
        } else {
            findViewById<EditText>(R.id.edtLoginEmail).setText("")
            findViewById<EditText>(R.id.edtLoginEmail).requestFocus()
        }
    }

    override fun onDestroy() {
        // Cancels the login request kept in loginCall when the screen is destroyed.
        if (loginCall != null)
            loginCall?.cancel()
        super.onDestroy()
    }
}
