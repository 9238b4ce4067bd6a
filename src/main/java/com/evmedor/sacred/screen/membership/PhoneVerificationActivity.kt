/*
 * Runs phone-number sign-in in two steps on one screen. First the user picks a dialing code and
 * types a number, and a one-time code is requested through PhoneAuthHelper. Then the six-digit
 * code typed into the PinView is verified. setOtpMode switches the visible layout between the
 * steps and keeps otpState, the resend countdown and the buttons in step, while two text watchers
 * show or enable the send buttons based on input length. onCodeSent stores the verification id and
 * resend token that later verifyCode and resendCode calls need. onSignInSuccess hands the Firebase
 * user to loginWithPhone, whose server reply fills AppPreferences and opens HomeActivity.
 */
package com.evmedor.sacred.screen.membership

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.dialog.LoadingDialog
import com.chaos.view.PinView
import com.evmedor.sacred.R
import com.evmedor.sacred.adapter.CountryAdapter
import app.network.request.CommentCallback
import app.network.request.PhoneLogin
import app.auth.PhoneAuthHelper
import app.database.ChasingSacredDatabase as DatabaseHelper
import com.evmedor.sacred.model.Country
import com.evmedor.sacred.screen.HomeActivity
import app.facebook.auth.AppHelper
import app.facebook.auth.AppLog
import app.facebook.auth.AppPreferences
import app.facebook.auth.NetworkChecker
import app.facebook.auth.emptyIfNull
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.gson.JsonElement
import com.google.i18n.phonenumbers.PhoneNumberUtil
import retrofit2.Call
import java.util.Locale

class PhoneVerificationActivity : AppCompatActivity(), View.OnClickListener,
    PhoneAuthHelper.CodeSentListener, CountryAdapter.CountrySelectListener {
    private lateinit var sessionManager: AppPreferences
    private lateinit var databaseHelper: DatabaseHelper
    private lateinit var networkManager: NetworkChecker
    private lateinit var loader: LoadingDialog
    private lateinit var firebaseAuthHelper: PhoneAuthHelper
    /**
     * Read only once, when resendTimer below is constructed. It is declared above the timer so it
     * already holds 60 000 ms at that point, and assigning it later does not change the countdown
     * length.
     */
    private var resendIntervalMs: Long = 1000 * 60

    /**
     * Drives the resend link for a 60 000 ms window with one tick per second. While counting, the
     * link is disabled and grey; onFinish enables it again in the primary colour with the plain
     * resend text.
     */
    private val resendTimer = object : CountDownTimer(resendIntervalMs, 1000) {
        override fun onFinish() {
            findViewById<TextView>(R.id.tvResend).text = getString(R.string.resend_otp)
            findViewById<TextView>(R.id.tvResend).isEnabled = true
            findViewById<TextView>(R.id.tvResend).setTextColor(
                ContextCompat.getColor(
                    this@PhoneVerificationActivity,
                    R.color.primary
                )
            )
        }

        // Colour and enabled state are set again on every tick, so after a new start() the link
        // goes back to disabled even though onFinish had enabled it.
        override fun onTick(millisUntilFinished: Long) {
            findViewById<TextView>(R.id.tvResend).setTextColor(
                ContextCompat.getColor(
                    this@PhoneVerificationActivity,
                    R.color.hint
                )
            )

            findViewById<TextView>(R.id.tvResend).isEnabled = false
            // Whole seconds come from integer division, so 59 400 ms shows the plural text for 59.
            // A last tick under 1 000 ms would give 0, so the singular text with 1 is used
            // instead.
            if (millisUntilFinished < 1000) {
                findViewById<TextView>(R.id.tvResend).text = getString(
                    R.string.resend_otp_single, 1
                )
            } else {
                findViewById<TextView>(R.id.tvResend).text = resources.getQuantityString(
                    R.plurals.resend_otp, (millisUntilFinished / 1000).toInt(),
                    (millisUntilFinished / 1000).toInt()
                )
            }
        }
    }

    //otpState: 0 => Enter phone number , 1 => Enter OTP
    private var otpState = 0
    /**
     * Holds the dialing code guessed from the network country in initViews and is used only for
     * matching there. Sending, resending and login all read tvCC instead, and loginWithPhone
     * declares its own local of the same name.
     */
    private var countryCode = ""
    /**
     * Last code read from the PinView when btnSend is clicked.
     */
    private var otpCode = ""
    /**
     * Loaded from DatabaseHelper in initViews and shared with every CountryAdapter the picker
     * creates.
     */
    private var countries = ArrayList<Country>()
    private lateinit var countryDialog: Dialog
    /**
     * Set by onCodeSent, and empty until then or when that callback gives null. btnSend passes it
     * to verifyCode together with the typed code.
     */
    private var verificationId: String = ""
    /**
     * Null until onCodeSent supplies one. tvResend passes it to resendCode unchanged.
     */
    private var resendToken: PhoneAuthProvider.ForceResendingToken? = null
    /**
     * Kept so onDestroy can cancel a server login that is still running.
     */
    private var loginCall: Call<JsonElement>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Layout is set first because initViews and bindClickListeners look every view up by id.
        setContentView(R.layout.activity_phone_verification)
        initViews()
        bindClickListeners()
    }

    override fun onStart() {
        super.onStart()
        // firebaseAuthHelper is created in onCreate, so it exists by the time each start checks
        // the current user.
        firebaseAuthHelper.checkCurrentUser()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Android calls this after onStart, so on a recreated activity checkCurrentUser has
        // already run before the helper's saved state comes back.
        firebaseAuthHelper.restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Gives the Bundle to the helper so it can write its own state, which restoreState reads
        // back after recreation.
        firebaseAuthHelper.saveState(outState)
    }


    /**
     * All five clickable views share onClick, which tells them apart by comparing the clicked view
     * with findViewById results.
     */
    private fun bindClickListeners() {
        findViewById<TextView>(R.id.tvCC).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivReset).setOnClickListener(this)
        findViewById<FloatingActionButton>(R.id.btnSendOtp).setOnClickListener(this)
        findViewById<Button>(R.id.btnSend).setOnClickListener(this)
        findViewById<TextView>(R.id.tvResend).setOnClickListener(this)
    }

    private fun initViews() {
        // Created before anything else because onStart and the save and restore overrides call
        // into it.
        firebaseAuthHelper = PhoneAuthHelper(this, "OTP", this)
        // Signing out of FirebaseAuth while the screen is built means no earlier Firebase user is
        // current when onStart checks.
        FirebaseAuth.getInstance().signOut()

        sessionManager = AppPreferences(this)
        databaseHelper = DatabaseHelper(this)
        networkManager = NetworkChecker(this)
        loader = LoadingDialog(this)

        // Country list is read once here and reused each time the picker opens.
        countries = databaseHelper.getAllCountries()
        setSupportActionBar(findViewById(R.id.toolbar))
        var ab = supportActionBar
        supportActionBar?.title = ""
        ab?.setDisplayHomeAsUpEnabled(true)
        ab?.setHomeAsUpIndicator(R.drawable.ic_back)

        // Toolbar up arrow goes through onBackPressed, so it follows the same two-step back rule
        // as the system back key.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(View.OnClickListener {
            onBackPressed()
        })
        findViewById<Toolbar>(R.id.toolbar).setTitleTextAppearance(this, R.style.ToolbarTitleAppearance)
        countryDialog = Dialog(this)
        countryDialog.setContentView(R.layout.dialog_country_list)
        // Dialog is stretched to the window's full width and height.
        countryDialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )

        val telephonyManager: TelephonyManager = this.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val phoneUtil = PhoneNumberUtil.getInstance()
        // Region is the network country ISO code in upper case; for example "in" becomes "IN",
        // PhoneNumberUtil gives 91 and countryCode becomes "+91". A region the library does not
        // know gives 0, or "+0", which matches no country.
        countryCode = "+"+phoneUtil.getCountryCodeForRegion(telephonyManager.networkCountryIso.toUpperCase(Locale.US))

        // Each country that does not match writes the fallback flag and "+1" into tvCC before the
        // next one is checked, and a match overwrites that and breaks. So with no match tvCC ends
        // on the fallback, and with a match it shows that country's flag and code.
        if (countries.size > 0) {
            for (i in countries.indices) {
                if (countries[i].countryCode == countryCode) {
                    // Flag drawables are looked up by name, "ic_flag_" followed by the country id.
                    findViewById<TextView>(R.id.tvCC).setCompoundDrawablesWithIntrinsicBounds(
                        resources.getDrawable(
                            resources.getIdentifier(
                                "ic_flag_" + countries[i].countryId, "drawable",
                                packageName
                            )
                        ), null, null, null
                    )
                    findViewById<TextView>(R.id.tvCC).text = countries[i].countryCode
                    break
                }
                findViewById<TextView>(R.id.tvCC).setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(
                        resources.getIdentifier(
                            "ic_flag_216", "drawable",
                            packageName
                        )
                    ), null, null, null
                )
                findViewById<TextView>(R.id.tvCC).text = "+1"
            }
        } else {
            // With an empty list tvCC keeps whatever the layout gives it, and only a debug line is
            // logged.
            AppLog.debug("PhoneVerificationActivity", "countryList size 0 when click ")
        }

        // Both watchers are properties set up when the activity object is constructed, so they
        // already exist when onCreate reaches this point.
        findViewById<EditText>(R.id.edtNumber).requestFocus()
        findViewById<EditText>(R.id.edtNumber).addTextChangedListener(phoneInputWatcher)
        findViewById<PinView>(R.id.otpLayout).addTextChangedListener(otpInputWatcher)
    }

    /**
     * Each opening builds a new CountryAdapter over the same countries list, with this activity as
     * the select listener, so a tap on a row ends in onCountrySelect.
     */
    private fun showCountryPicker() {
        countryDialog.show()
        countryDialog.findViewById<RecyclerView>(R.id.rvCountry)
            .layoutManager = LinearLayoutManager(this)
        val adapter = CountryAdapter(this, countries, this)
        countryDialog.findViewById<RecyclerView>(R.id.rvCountry).adapter = adapter

        countryDialog.findViewById<EditText>(R.id.searchCountry)
            .addTextChangedListener(object : TextWatcher {
                // Every edit of the search box filters the adapter with the current text.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    adapter.filterList(s)
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                // Close-search icon is visible only while the box holds text; INVISIBLE still
                // keeps its space in the layout.
                override fun afterTextChanged(s: Editable?) {
                    if (countryDialog.findViewById<EditText>(R.id.searchCountry).length() > 0) {
                        countryDialog.findViewById<ImageView>(R.id.ivCloseSearch)
                            .visibility = View.VISIBLE
                    } else {
                        countryDialog.findViewById<ImageView>(R.id.ivCloseSearch)
                            .visibility = View.INVISIBLE
                    }
                }
            })

        countryDialog.findViewById<ImageView>(R.id.ivCloseSearch)
            .setOnClickListener(View.OnClickListener {
                // Clearing the text fires the watcher above, which resets the filter and hides the
                // icon.
                countryDialog.findViewById<EditText>(R.id.searchCountry).setText("")
            })
    }

    override fun onBackPressed() {
        // Sign-out runs on every back press, from either step, before the step is checked.
        PhoneAuthHelper.signOut()

        // From the phone step, back leaves the screen. From the OTP step it only returns to the
        // phone step, which also cancels the resend countdown.
        if (otpState == 0) {
            super.onBackPressed()
        } else {
            setOtpMode(isOtpMode = false)
        }
    }

    /**
     * Single place that switches steps. Each branch sets otpState, the visible layout, the title
     * texts, button visibility, focus and the countdown together, so otpState always matches what
     * is on screen.
     */
    private fun setOtpMode(isOtpMode: Boolean = false) {
        if (isOtpMode) {
            otpState = 1

            // PIN is emptied on each entry to the OTP step, which fires otpInputWatcher and leaves
            // btnSend disabled.
            findViewById<PinView>(R.id.otpLayout).setText("")
            findViewById<ConstraintLayout>(R.id.layoutPhone).visibility =
                View.INVISIBLE
            findViewById<PinView>(R.id.otpLayout).visibility = View.VISIBLE

            findViewById<TextView>(R.id.tvTitle).text = getString(R.string.otp_mobile_title)

            // Subtitle quotes the number as dialing code, a dash and the typed digits, for example
            // "+91-9876543210" inside quotes.
            findViewById<TextView>(R.id.tvSubTitle).text =
                getString(R.string.otp_mobile_subtitle) + " \"" + findViewById<TextView>(
                    R.id.tvCC
                )
                    .text.toString() + "-" + findViewById<EditText>(R.id.edtNumber)
                    .text.toString() + "\""
            findViewById<Button>(R.id.btnSend).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvResend).visibility = View.VISIBLE
            findViewById<FloatingActionButton>(R.id.btnSendOtp).hide()

            findViewById<PinView>(R.id.otpLayout).requestFocus()
            // Stays disabled until otpInputWatcher sees six characters.
            findViewById<Button>(R.id.btnSend).isEnabled = false

            // Countdown starts on every entry to OTP mode, including after onVerifyFailed.
            resendTimer.start()
        } else {
            otpState = 0

            findViewById<ConstraintLayout>(R.id.layoutPhone).visibility = View.VISIBLE
            findViewById<PinView>(R.id.otpLayout).visibility = View.INVISIBLE

            findViewById<TextView>(R.id.tvTitle).text = getString(R.string.login_mobile_title)
            findViewById<TextView>(R.id.tvSubTitle).text = getString(R.string.login_mobile_subtitle)

            // The typed number is not cleared, so returning to this step shows the number entered
            // before.
            findViewById<Button>(R.id.btnSend).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tvResend).visibility = View.INVISIBLE
            findViewById<FloatingActionButton>(R.id.btnSendOtp).show()

            findViewById<EditText>(R.id.edtNumber).requestFocus()

            // Stops the countdown, so it no longer runs while the phone step is shown.
            resendTimer.cancel()
        }
    }

    /**
     * Enables btnSend with the primary background only when the PIN holds exactly six characters.
     * Any other length, such as five after deleting a digit, disables it and gives it the disabled
     * background.
     */
    private val otpInputWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (s?.length!! == 6) {
                findViewById<Button>(R.id.btnSend).setBackgroundResource(R.drawable.bg_primary_button)
                findViewById<Button>(R.id.btnSend).isEnabled = true
            } else {
                findViewById<Button>(R.id.btnSend).setBackgroundResource(R.drawable.bg_diable_button)
                findViewById<Button>(R.id.btnSend).isEnabled = false
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }
    /**
     * Shows the reset icon and the send-code button once the number has at least ten characters
     * and hides both below that; for example, nine characters hide them and ten show them.
     */
    private val phoneInputWatcher = object : TextWatcher {

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (s?.length!! < 10) {
                findViewById<ImageView>(R.id.ivReset).visibility = View.INVISIBLE
                findViewById<FloatingActionButton>(R.id.btnSendOtp).hide()
            } else {
                findViewById<ImageView>(R.id.ivReset).visibility = View.VISIBLE
                findViewById<FloatingActionButton>(R.id.btnSendOtp).show()
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A login request still running when the activity is destroyed is cancelled through the
        // stored Call.
        loginCall?.cancel()

    }


    /**
     * Stores the id and token that later verifyCode and resendCode calls need, keeping a null id
     * as an empty string. The snackbar text is fixed here rather than read from string resources.
     */
    override fun onCodeSent(verificationId: String?, resendToken: PhoneAuthProvider.ForceResendingToken?) {
        AppHelper.utils.showSuccessSnackbar(
            this,
            findViewById<ConstraintLayout>(R.id.layoutRootView),
            "Code sent successfully"
        )

        this.verificationId = verificationId ?: ""
        this.resendToken = resendToken
    }

    private fun loginWithPhone(firebaseUser: FirebaseUser?) {
        // The dialing code is the one tvCC holds (1 to 3 digits), the rest is the number
        val countryCode = findViewById<TextView>(R.id.tvCC).text.toString()
        // Dialing code is stripped from the verified Firebase number; for example "+919876543210"
        // with "+91" in tvCC gives "9876543210". If the number does not start with that text, it
        // is sent unchanged.
        val phoneNumber = firebaseUser?.phoneNumber.emptyIfNull().removePrefix(countryCode)

        // The Call returned by send() is stored in loginCall so onDestroy can cancel it.
        loginCall = PhoneLogin(
            this, countryCode, phoneNumber, object : CommentCallback {
                override fun onSuccess(statusCode: Int, jsonNode: JsonElement?) {
                    jsonNode?.let {
                        // Status code 1 means success and 0 carries a server message. A null
                        // body, or any other code, changes nothing and leaves the loader as it is.
                        when (statusCode) {
                            1 -> {
                                if (loader.isShowing) loader.dismiss()
                                // Toast shows the server message when it is present and not null,
                                // and the generic success string otherwise.
                                AppHelper.utils.showToast(
                                    this@PhoneVerificationActivity, if (jsonNode.asJsonObject
                                            .has("message") && !jsonNode.asJsonObject
                                            .get("message").isJsonNull
                                    ) jsonNode.asJsonObject["message"].asString
                                        .emptyIfNull() else getString(
                                        R.string.succ_login
                                    )
                                )


                                // Each profile field is copied only when its key exists and is not
                                // JSON null. A missing field leaves the value already stored in
                                // AppPreferences untouched, including one left from an earlier
                                // session.
                                if (jsonNode.asJsonObject.has("content") && !jsonNode.asJsonObject["content"].isJsonNull) {
                                    val contentObject = jsonNode.asJsonObject["content"].asJsonObject

                                    if (contentObject.has("userId") && !contentObject["userId"].isJsonNull)
                                        sessionManager.userId =
                                            contentObject["userId"].asString.emptyIfNull()
                                    if (contentObject.has("accessToken") && !contentObject["accessToken"].isJsonNull)
                                        sessionManager.accessToken =
                                            contentObject["accessToken"].asString.emptyIfNull()
                                    if (contentObject.has("email") && !contentObject["email"].isJsonNull)
                                        sessionManager.email =
                                            contentObject["email"].asString.emptyIfNull()
                                    if (contentObject.has("countryCode") && !contentObject["countryCode"].isJsonNull)
                                        sessionManager.countryCode =
                                            contentObject["countryCode"].asString.emptyIfNull()
                                    if (contentObject.has("contactNumber") && !contentObject["contactNumber"].isJsonNull)
                                        sessionManager.contactNumber =
                                            contentObject["contactNumber"].asString.emptyIfNull()
                                    if (contentObject.has("firstName") && !contentObject["firstName"].isJsonNull)
                                        sessionManager.firstName =
                                            contentObject["firstName"].asString.emptyIfNull()
                                    if (contentObject.has("lastName") && !contentObject["lastName"].isJsonNull)
                                        sessionManager.lastName =
                                            contentObject["lastName"].asString.emptyIfNull()
                                    if (contentObject.has("profilePhoto") && !contentObject["profilePhoto"].isJsonNull)
                                        sessionManager.profilePhoto =
                                            contentObject["profilePhoto"].asString.emptyIfNull()
                                }

                                // Phone-login flag is set whether or not a content object came
                                // back.
                                sessionManager.isPhoneLogin = true
                                val intent = Intent(
                                    this@PhoneVerificationActivity,
                                    HomeActivity::class.java
                                )
                                startActivity(intent)
                                // finishAffinity closes this activity and the ones below it in the
                                // task, so back from HomeActivity does not return to sign-in.
                                finishAffinity()
                            }
                            0 -> {
                                if (loader.isShowing) loader.dismiss()
                                // Server message is preferred over the generic error string when
                                // it is present and not null.
                                AppHelper.utils.showToast(
                                    this@PhoneVerificationActivity,
                                    if (it.asJsonObject.has("message") && !it.asJsonObject["message"].isJsonNull)
                                        it.asJsonObject["message"].asString.emptyIfNull() else getString(
                                        R.string.err_message
                                    )
                                )
                            }
                        }
                    }
                }

                override fun onFailed(statusCode: Int, jsonNode: JsonElement?) {
                    // Every failure gets the same generic error toast; the status code and body
                    // are not read.
                    if (loader.isShowing) loader.dismiss()
                    AppHelper.utils.showToast(
                        this@PhoneVerificationActivity, getString(
                            R.string.err_message
                        )
                    )
                }
            }
        ).send()
    }

    override fun onSignInSuccess(firebaseUser: FirebaseUser?, credential: PhoneAuthCredential?) {
        if (loader.isShowing) {
            loader.dismiss()
        }
        // Dismissing and then showing resets the loader to the please-wait text whether or not it
        // was open, for example still up from the btnSend click.
        loader.show(getString(R.string.please_wait_))

        // Server login runs only when a connection is reported. Offline, a snackbar says so and
        // loginWithPhone is not called.
        if (networkManager.isConnected()) {
            loginWithPhone(firebaseUser)
        } else {
            AppHelper.utils.showErrorSnackbar(
                this,
                findViewById(
                    android.R.id.content
                ), getString(R.string.err_no_connection)
            )
        }
    }

    override fun onSignInFailed() {
        // The default argument false returns to the phone step and cancels the countdown.
        setOtpMode()
        if (loader.isShowing) {
            loader.dismiss()
        }
    }

    /**
     * Shows the chosen flag and code in tvCC, which every later send, resend and login reads.
     */
    override fun onCountrySelect(countryId: Int?, countryCode: String?) {
        findViewById<TextView>(R.id.tvCC).setCompoundDrawablesWithIntrinsicBounds(
            resources.getDrawable(
                resources.getIdentifier(
                    "ic_flag_" + countryId,
                    "drawable", packageName
                )
            ), null, null, null
        )
        findViewById<TextView>(R.id.tvCC).text = countryCode
        countryDialog.dismiss()
        // Search text is cleared after dismissing, so the next opening starts with an empty box
        // and a hidden close icon.
        countryDialog.findViewById<EditText>(R.id.searchCountry).setText("")
    }


    override fun onClick(v: View?) {
        when (v) {
            // OTP mode is entered before the request, so the PIN and countdown appear at once. The
            // number sent is tvCC text followed by the typed digits; for example "+91" and
            // "9876543210" give "+919876543210".
            findViewById<FloatingActionButton>(R.id.btnSendOtp) -> {
                setOtpMode(true)

                AppLog.log(
                    "Phonenumber:" + findViewById<TextView>(R.id.tvCC).text.toString() +
                            findViewById<EditText>(R.id.edtNumber).text.toString()
                )
                firebaseAuthHelper.sendVerificationCode(
                    findViewById<TextView>(R.id.tvCC)
                        .text.toString() + findViewById<EditText>(R.id.edtNumber)
                        .text.toString()
                )
            }
            findViewById<ImageView>(R.id.ivReset) -> {
                findViewById<EditText>(R.id.edtNumber).setText("")
            }
            findViewById<TextView>(R.id.tvCC) -> {
                showCountryPicker()
            }
            findViewById<Button>(R.id.btnSend) -> {
                // Keyboard is hidden before verifying. The loader shown after verifyCode is
                // dismissed in onVerifyFailed or onSignInFailed, or shown again in
                // onSignInSuccess.
                AppHelper.utils.hideKeyboard(this)

                otpCode = findViewById<PinView>(R.id.otpLayout).text.toString().emptyIfNull()

                firebaseAuthHelper.verifyCode(verificationId, otpCode.emptyIfNull())

                loader.show(getString(R.string.please_wait_))
            }
            findViewById<TextView>(R.id.tvResend) -> {
                // The link can only be tapped after onFinish has enabled it, and each tap starts
                // the countdown again before asking for a new code.
                resendTimer.start()
                firebaseAuthHelper.resendCode(
                    findViewById<TextView>(R.id.tvCC).text.toString()
                            + findViewById<EditText>(R.id.edtNumber).text.toString(), resendToken
                )
            }
        }
    }
    override fun onVerifyFailed() {
        // A wrong code keeps the OTP step, but setOtpMode clears the PIN, disables btnSend and
        // starts the countdown again.
        setOtpMode(true)
        if (loader.isShowing) {
            loader.dismiss()
        }
    }
}
