/*
 * Shows the sign-up screen, checks the name, email and password fields in a fixed order, and posts
 * them through SignUpRequest while a LoadingDialog covers the screen. onCreate builds the helpers
 * and the Facebook callback manager first, then wires the toolbar, the clickable text spans and
 * the button listeners, so every handler finds its dependencies ready. A reply with code 1 copies
 * fields from its "content" object into AppPreferences and opens HomeActivity from the dialog's
 * dismiss callback. Code 0 and failures show a snackbar the same way. Facebook and Google results
 * come back through onActivityResult, and onDestroy cancels any pending sign-up call.
 */
package com.evmedor.sacred.screen.membership

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.evmedor.sacred.R
import com.evmedor.sacred.screen.HomeActivity
import com.evmedor.sacred.screen.WebViewActivity
import com.facebook.CallbackManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonElement
import app.ui.dialog.LoadingDialog
import app.ui.dialog.listener.DialogCallback
import app.facebook.auth.AppHelper
import app.facebook.auth.AppPreferences
import app.facebook.auth.FacebookLoginHelper
import app.facebook.auth.GoogleSignInHelper
import app.facebook.auth.NetworkChecker
import app.auth.PhoneAuthHelper
import app.network.request.CommentCallback
import app.network.request.SignUpRequest
import retrofit2.Call

/**
 * The activity is its own click listener for the four sign-up buttons, and onClick dispatches on
 * the view id.
 */
class RegisterActivity : AppCompatActivity(), View.OnClickListener {
    private lateinit var networkUtil: NetworkChecker
    /**
     * Assigned in onCreate. Every use goes through ?., so a call made before onCreate silently
     * writes nothing.
     */
    private var userPrefs: AppPreferences? = null
    private lateinit var googleUtil: GoogleSignInHelper
    private lateinit var fbLoginUtils: FacebookLoginHelper
    /**
     * Created in onCreate and registered with fbLoginUtils. onActivityResult forwards every result
     * to it, so it must be initialised before any result arrives, or the lateinit access throws.
     */
    private lateinit var callbackManager: CallbackManager
    private var loadingDialog: LoadingDialog? = null
    /**
     * Holds the Call returned by send(), so onDestroy can cancel it. It is null until the first
     * submit, and each later submit replaces the previous call.
     */
    private var request: Call<JsonElement>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppHelper.utils.setImmersiveMode(this)
        setContentView(R.layout.activity_register)
        networkUtil = NetworkChecker(this)
        userPrefs = AppPreferences(this)
        googleUtil = GoogleSignInHelper(this)
        fbLoginUtils = FacebookLoginHelper(this)
        // The manager must exist before registerCallback hands it to the Facebook helper.
        callbackManager = CallbackManager.Factory.create()
        fbLoginUtils.registerCallback(callbackManager)
        loadingDialog = LoadingDialog(this)
        // Both setup methods use findViewById, so they must run after setContentView.
        setupToolbarAndLinks()
        setButtonListeners()
    }

    /**
     * Sets up the toolbar with an up arrow, then turns words inside two string resources into
     * links with ClickableSpan.
     */
    private fun setupToolbarAndLinks() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.title = getString(R.string.sign_up)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        // Routing the navigation icon to onBackPressed makes the up arrow act exactly like the
        // system back key.
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleAppearance)
        // Terms and Privacy Policy clickable text
        val fullText = getString(R.string.by_signing_up)
        // Opens WebViewActivity with the address under the extra key "terms" and a title. The
        // privacy span below uses the different key "privacyPolicy".
        val termsClick = object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(
                    Intent(this@RegisterActivity, WebViewActivity::class.java)
                        .putExtra(
                            "terms",
                            "http://www.sample-host.example/terms-and-conditions?app=1"
                        )
                        .putExtra("title", getString(R.string.terms))
                )
            }
        }
        val privacyClick = object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(
                    Intent(this@RegisterActivity, WebViewActivity::class.java)
                        .putExtra(
                            "privacyPolicy",
                            "http://www.sample-host.example/privacy-policy?app=1"
                        )
                        .putExtra("title", getString(R.string.privacy_policy))
                )
            }
        }
        val ss = SpannableStringBuilder(fullText)
        val termsText = "Terms"
        val privacyText = "Privacy Policy"
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the word outside the clickable
        // range.
        ss.setSpan(
            termsClick,
            fullText.indexOf(termsText),
            fullText.indexOf(termsText) + termsText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        ss.setSpan(
            privacyClick,
            fullText.indexOf(privacyText),
            fullText.indexOf(privacyText) + privacyText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        findViewById<TextView>(R.id.tvTermsPolicy).apply {
            text = ss
            // ClickableSpan.onClick only fires when the TextView has LinkMovementMethod. The
            // transparent highlight hides the coloured box that would flash on a tap.
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = Color.TRANSPARENT
        }
        // Have account? clickable text
        val signInText = getString(R.string.have_an_account)
        val loginClick = object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(this@RegisterActivity, LoginActivity::class.java))
                // Finishing here removes the sign-up screen, so Back from LoginActivity does not
                // return to it.
                finish()
            }
        }
        val ss1 = SpannableStringBuilder(signInText)
        val loginText = "Login"
        ss1.setSpan(
            loginClick,
            signInText.indexOf(loginText),
            signInText.indexOf(loginText) + loginText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        findViewById<TextView>(R.id.tvHaveAnAccount).apply {
            text = ss1
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = Color.TRANSPARENT
        }
    }

    private fun setButtonListeners() {
        findViewById<Button>(R.id.btnSignUpFb).setOnClickListener(this)
        findViewById<Button>(R.id.btnSignUpGoogle).setOnClickListener(this)
        findViewById<Button>(R.id.btnSignUp).setOnClickListener(this)
        findViewById<Button>(R.id.btnSignUpPhone).setOnClickListener(this)
    }

    /**
     * Only the email form sends a request from this screen. The social buttons hand off to
     * helpers, and the phone button opens another activity.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnSignUp -> {
                val utils = AppHelper.utils
                // Old errors are cleared first, so after validation at most one field shows an
                // error: the first one that failed.
                findViewById<TextInputLayout>(R.id.tilSignUpFirstName).error = null
                findViewById<TextInputLayout>(R.id.tilSignUpLastName).error = null
                findViewById<TextInputLayout>(R.id.tilSignUpEmail).error = null
                findViewById<TextInputLayout>(R.id.tilSignUpPassword).error = null
                findViewById<TextInputLayout>(R.id.tilSignUpConfirmPassword).error = null
                // The keyboard is hidden and connectivity is checked only after every field
                // passes.
                if (validateInputs()) {
                    utils.hideKeyboard(this)
                    if (networkUtil.isConnected()) {
                        // The dialog is shown before the call starts. The code 1, code 0 and
                        // onFailed paths of the callback dismiss it.
                        loadingDialog?.show(getString(R.string.please_wait_))
                        submitRegistration()
                    } else {
                        utils.showErrorSnackbar(
                            this,
                            findViewById<ConstraintLayout>(R.id.layoutRootView),
                            getString(R.string.err_no_connection)
                        )
                    }
                }
            }
            // Both social buttons act only when NetworkChecker reports a connection. Offline, a
            // tap does nothing and shows no message.
            R.id.btnSignUpFb -> {
                if (networkUtil.isConnected()) {
                    fbLoginUtils.logIn()
                }
            }
            R.id.btnSignUpGoogle -> if (networkUtil.isConnected()) {
                PhoneAuthHelper(this, "Google").startGoogleSignIn()
            }
            R.id.btnSignUpPhone -> {
                // The phone path skips the connectivity check and leaves this activity on the back
                // stack.
                startActivity(Intent(this, PhoneVerificationActivity::class.java))
            }
        }
    }

    /**
     * Each field is trimmed with it <= ' ', which strips spaces and every control character at
     * either end, not just blanks.
     */
    private fun submitRegistration() {
        // The typed email is stored before the request is sent, so it stays saved even if the call
        // fails. The server's "email" value overwrites it on success when present.
        userPrefs?.email = findViewById<EditText>(R.id.edtSignUpEmail).text.toString().trim { it <= ' ' }
        // The Call returned by send() is kept in request, so onDestroy can cancel it.
        request = SignUpRequest(
            this@RegisterActivity,
            findViewById<EditText>(R.id.edtSignUpFirstName).text.toString().trim { it <= ' ' },
            findViewById<EditText>(R.id.edtSignUpLastName).text.toString().trim { it <= ' ' },
            findViewById<EditText>(R.id.edtSignUpEmail).text.toString().trim { it <= ' ' },
            findViewById<EditText>(R.id.edtSignUpPassword).text.toString().trim { it <= ' ' },
            object : CommentCallback {
                // Only responseCode 1 and 0 are handled, and only when response is non-null.
                override fun onSuccess(responseCode: Int, response: JsonElement?) {
                    if (response != null) {
                        if (responseCode == 1) {
                            // If "content" is missing or JSON null, nothing is stored, but the
                            // success flow below still dismisses the dialog and opens
                            // HomeActivity.
                            if (response.asJsonObject.has("content")) {
                                val contentElement = response.asJsonObject.get("content")
                                if (!contentElement.isJsonNull) {
                                    val contentObject = contentElement.asJsonObject
                                    // Each key is copied only when it is present and not JSON
                                    // null. An absent key leaves whatever value AppPreferences
                                    // already held.
                                    if (contentObject.has("userId") && !contentObject.get("userId").isJsonNull) {
                                        userPrefs?.userId = (
                                            contentObject.get("userId").asString
                                        )
                                    }
                                    if (contentObject.has("firstName") && !contentObject.get("firstName").isJsonNull) {
                                        userPrefs?.firstName = (
                                            contentObject.get("firstName").asString
                                        )
                                    }
                                    if (contentObject.has("lastName") && !contentObject.get("lastName").isJsonNull) {
                                        userPrefs?.lastName = (
                                            contentObject.get("lastName").asString
                                        )
                                    }
                                    if (contentObject.has("profilePhoto") && !contentObject.get("profilePhoto").isJsonNull) {
                                        userPrefs?.profilePhoto = (
                                            contentObject.get("profilePhoto").asString
                                        )
                                    }
                                    if (contentObject.has("accessToken") && !contentObject.get("accessToken").isJsonNull) {
                                        userPrefs?.accessToken = (
                                            contentObject.get("accessToken").asString
                                        )
                                    }
                                    if (contentObject.has("email") && !contentObject.get("email").isJsonNull) {
                                        userPrefs?.email = (
                                            contentObject.get("email").asString
                                        )
                                    }
                                    if (contentObject.has("contactNumber") && !contentObject.get("contactNumber").isJsonNull) {
                                        userPrefs?.contactNumber = (
                                            contentObject.get("contactNumber").asString
                                        )
                                    }
                                    // The verification status string goes to setPending rather
                                    // than to a plain property.
                                    if (contentObject.has("verificationStatus") && !contentObject.get("verificationStatus").isJsonNull) {
                                        userPrefs?.setPending(
                                            contentObject.get("verificationStatus").asString
                                        )
                                    }
                                }
                            }
                            loadingDialog?.dismiss()
                            // The toast, the navigation and finishAffinity run from the dismiss
                            // callback, not directly after dismiss().
                            loadingDialog?.setOnDismissCallback(object : DialogCallback {
                                override fun onDismissed(dialog: LoadingDialog) {
                                    Toast.makeText(this@RegisterActivity, getString(R.string.succ_login), Toast.LENGTH_LONG).show()
                                    startActivity(Intent(this@RegisterActivity, HomeActivity::class.java))
                                    // finishAffinity closes this activity and those below it in
                                    // the task with the same affinity, so Back from HomeActivity
                                    // does not return to sign-up or login.
                                    finishAffinity()
                                }
                            })
                        } else if (responseCode == 0) {
                            // For code 0, the snackbar text is read from the response under a key
                            // whose name comes from the resource response_message_API.
                            loadingDialog?.dismiss()
                            loadingDialog?.setOnDismissCallback(object : DialogCallback {
                                override fun onDismissed(dialog: LoadingDialog) {
                                    AppHelper.utils.showErrorSnackbar(
                                        this@RegisterActivity,
                                        findViewById<ConstraintLayout>(R.id.layoutRootView),
                                        response.asJsonObject[getString(R.string.response_message_API)].asString
                                    )
                                }
                            })
                            // Both password fields are cleared at once, without waiting for the
                            // dismiss callback. Name and email stay filled for another attempt.
                            findViewById<EditText>(R.id.edtSignUpPassword).setText("")
                            findViewById<EditText>(R.id.edtSignUpConfirmPassword).setText("")
                        }
                    }
                }

                // The response code and body are ignored here. The user always sees the generic
                // err_message text.
                override fun onFailed(responseCode: Int, response: JsonElement?) {
                    loadingDialog?.dismiss()
                    loadingDialog?.setOnDismissCallback(object : DialogCallback {
                        override fun onDismissed(dialog: LoadingDialog) {
                            AppHelper.utils.showErrorSnackbar(
                                this@RegisterActivity,
                                findViewById<ConstraintLayout>(R.id.layoutRootView),
                                getString(R.string.err_message)
                            )
                        }
                    })
                }
            }
        ).send()
    }

    /**
     * Checks run in a fixed order and stop at the first failure: first name empty, last name
     * empty, first name letters, last name letters, first name length, email empty, email format,
     * password empty, password length, confirm empty, mismatch. For example, "Jo" with an empty
     * last name fails on the last name before any letter check runs. Each failure sets the error
     * on its TextInputLayout and moves focus to that field.
     */
    private fun validateInputs(): Boolean {
        if (findViewById<EditText>(R.id.edtSignUpFirstName).text.toString().trim { it <= ' ' }.isEmpty()) {
            findViewById<TextInputLayout>(R.id.tilSignUpFirstName).error = getString(R.string.err_fname_is_required)
            findViewById<EditText>(R.id.edtSignUpFirstName).requestFocus()
            return false
        }
        if (findViewById<EditText>(R.id.edtSignUpLastName).text.toString().trim { it <= ' ' }.isEmpty()) {
            findViewById<TextInputLayout>(R.id.tilSignUpLastName).error = getString(R.string.err_lname_is_required)
            findViewById<EditText>(R.id.edtSignUpLastName).requestFocus()
            return false
        }
        if (!AppHelper.utils.isAlphabetic(
                findViewById<EditText>(R.id.edtSignUpFirstName).text.toString().trim { it <= ' ' })
        ) {
            findViewById<TextInputLayout>(R.id.tilSignUpFirstName).error = getString(R.string.err_fname_invalid)
            findViewById<EditText>(R.id.edtSignUpFirstName).requestFocus()
            return false
        }
        if (!AppHelper.utils.isAlphabetic(
                findViewById<EditText>(R.id.edtSignUpLastName).text.toString().trim { it <= ' ' })
        ) {
            findViewById<TextInputLayout>(R.id.tilSignUpLastName).error = getString(R.string.err_lname_invalid)
            findViewById<EditText>(R.id.edtSignUpLastName).requestFocus()
            return false
        }
        // Only the first name has a minimum length of 2. A one-letter last name passes this
        // method.
        if (findViewById<EditText>(R.id.edtSignUpFirstName).text.toString().trim { it <= ' ' }.length < 2) {
            findViewById<TextInputLayout>(R.id.tilSignUpFirstName).error = getString(R.string.err_name_length)
            findViewById<EditText>(R.id.edtSignUpFirstName).requestFocus()
            return false
        }
        if (findViewById<EditText>(R.id.edtSignUpEmail).text.toString().trim { it <= ' ' }.isEmpty()) {
            findViewById<TextInputLayout>(R.id.tilSignUpEmail).error = getString(R.string.err_email_address_is_required)
            findViewById<EditText>(R.id.edtSignUpEmail).requestFocus()
            return false
        }
        if (!AppHelper.utils.isValidEmail(
                findViewById<EditText>(R.id.edtSignUpEmail).text.toString().trim { it <= ' ' })
        ) {
            findViewById<TextInputLayout>(R.id.tilSignUpEmail).error = getString(R.string.err_invalid_email)
            findViewById<EditText>(R.id.edtSignUpEmail).requestFocus()
            return false
        }
        if (findViewById<EditText>(R.id.edtSignUpPassword).text.toString().trim { it <= ' ' }.isEmpty()) {
            findViewById<TextInputLayout>(R.id.tilSignUpPassword).error = getString(R.string.err_password_is_required)
            findViewById<EditText>(R.id.edtSignUpPassword).requestFocus()
            return false
        }
        // Length is measured after trimming: "abcdefg " counts as 7 characters and is rejected.
        // submitRegistration sends the trimmed field text.
        if (findViewById<EditText>(R.id.edtSignUpPassword).text.toString().trim { it <= ' ' }.length < 8) {
            findViewById<TextInputLayout>(R.id.tilSignUpPassword).error = getString(R.string.err_password_min_length)
            findViewById<EditText>(R.id.edtSignUpPassword).requestFocus()
            return false
        }
        val pass = findViewById<EditText>(R.id.edtSignUpPassword).text.toString().trim { it <= ' ' }
        val confirmPass = findViewById<EditText>(R.id.edtSignUpConfirmPassword).text.toString().trim { it <= ' ' }
        when {
            // An empty confirmation gets its own message, which is checked before comparing the
            // two passwords.
            confirmPass.isEmpty() -> {
                findViewById<TextInputLayout>(R.id.tilSignUpConfirmPassword).error = getString(R.string.err_re_enter_password)
                findViewById<EditText>(R.id.edtSignUpConfirmPassword).requestFocus()
                return false
            }
            pass != confirmPass -> {
                // On a mismatch only the confirmation field is cleared, and the password stays as
                // typed.
                findViewById<EditText>(R.id.edtSignUpConfirmPassword).setText("")
                findViewById<TextInputLayout>(R.id.tilSignUpConfirmPassword).error = getString(R.string.err_password_mismatch)
                findViewById<EditText>(R.id.edtSignUpConfirmPassword).requestFocus()
                return false
            }
        }
        return true
    }

    /**
     * Every result goes to the Facebook callbackManager first. Only results with request code 9001
     * are also parsed as a Google sign-in account and passed to googleUtil.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 9001) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            googleUtil.handleSignInResult(task)
        }
    }

    override fun onDestroy() {
        // Cancelling before super.onDestroy stops the call from outliving the activity. If no
        // submit ever happened, request is null and nothing runs.
        request?.cancel()
        super.onDestroy()
    }
}
