/*
 * Runs a contact screen where the user sends a message. Name and email come from stored
 * preferences and are locked when present. The phone number gets a dialling-code prefix, detected
 * from the mobile network or picked from a country list dialog, and further buttons dial, compose
 * an email or open two share pages. onViewCreated builds the helpers before filling the fields,
 * because filling reads the preferences and the country list they load. A send goes through
 * onClick, validateForm, a connectivity check, the loading dialog and sendContactRequest, whose
 * callback dismisses that dialog and reports the result in a snackbar.
 */
package app.account

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import app.database.ChasingSacredDatabase as DatabaseHelper
import app.facebook.auth.AppHelper
import app.facebook.auth.AppPreferences
import app.facebook.auth.NetworkChecker
import app.facebook.auth.emptyIfNull
import app.network.request.CommentCallback
import app.network.request.ContactForm
import com.evmedor.sacred.R
import com.evmedor.sacred.adapter.CountryAdapter
import com.evmedor.sacred.model.Country
import com.evmedor.sacred.screen.WebViewActivity
import com.google.gson.JsonElement
import com.google.i18n.phonenumbers.PhoneNumberUtil
import app.ui.dialog.LoadingDialog
import kotlinx.android.synthetic.main.dialog_country_list.*
import kotlinx.android.synthetic.main.fragment_contact.*
import retrofit2.Call
import java.util.Locale

/**
 * Acts as the click listener for its own buttons and as the country adapter's selection listener,
 * so onClick tells buttons apart by the clicked view and onCountrySelect receives the pick from
 * the dialog list.
 */
class ContactFragment : Fragment(), View.OnClickListener, CountryAdapter.CountrySelectListener {

    /**
     * Helpers are nullable or lateinit because they need a context and are only built in
     * initHelpers from onViewCreated; code reaching them earlier would throw on the !! or lateinit
     * access.
     */
    private var connectionChecker: NetworkChecker? = null
    private var contactInfo: AppPreferences? = null
    private var dialog: LoadingDialog? = null
    /**
     * Holds the pending submission so onDestroy can cancel it; replaced on each send.
     */
    private var contactCall: Call<JsonElement>? = null
    private lateinit var databaseHelper: DatabaseHelper
    /**
     * Country rows read once in initHelpers; the same list feeds the default-country lookup and
     * each adapter built in showCountryDialog.
     */
    private var countries: ArrayList<Country> = ArrayList()
    /**
     * Built once and reused on every opening; its content view must be set before the rvCountry,
     * searchCountry and ivCloseSearch lookups on it can work.
     */
    private lateinit var countryDialog: Dialog

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run first, since fillContactFields and detectDefaultCountry read contactInfo and
        // countries.
        initHelpers();
        fillContactFields()
        bindClickListeners()
    }

    private fun bindClickListeners() {
        btnSendMessage.setOnClickListener(this)
        fbContactUs.setOnClickListener(this)
        fbShareFb.setOnClickListener(this)
        fbShareMail.setOnClickListener(this)
        fbShareTwitter.setOnClickListener(this)

    }

    /**
     * Reads the form as it stands, so it is only called after validateForm passed and the loading
     * dialog is showing; each handled callback branch below dismisses that dialog.
     */
    private fun sendContactRequest() {
        // Prepare data for submission
        val userId = contactInfo?.userId!!
        val firstName = edtContactFirstName.text.toString().trim()
        val lastName = edtContactLastName.text.toString().trim()
        val email = edtContactEmail.text.toString().trim()
        val phoneCode = tvCountryCode.text.toString()
        val phone = edtContactPhoneNumber.text.toString()

        // The displayed dialling code is joined to the trimmed number with no separator, e.g.
        // "+44" and " 7700 " give "+447700".
        val phoneNumber = "$phoneCode${phone.trim()}"
        val message = edtContactMessage.text.toString().trim()

        // send() returns the call, which is stored so it can be cancelled later.
        contactCall = ContactForm(
            context!!,
            userId,
            firstName,
            lastName,
            email,
            phoneNumber,
            message,
            object : CommentCallback {
                // A body is needed: code 0 shows the server's message as an error, code 1 as a
                // success; a null body or any other code does nothing here.
                override fun onSuccess(code: Int, content: JsonElement?) {
                    if (content != null) {
                        when (code) {
                            0 -> {
                                // Request rejected, show the server's message
                                dialog?.dismiss()
                                // The snackbar is shown from the loading dialog's dismiss
                                // callback, and the view check skips it when the fragment's view
                                // has been destroyed meanwhile, because layoutRootView would then
                                // be missing.
                                dialog?.setOnDismissCallback {
                                    if (view == null) return@setOnDismissCallback
                                    AppHelper.utils.showErrorSnackbar(
                                        context!!,
                                        layoutRootView,
                                        content.asJsonObject["message"].asString
                                    )
                                }
                            }

                            1 -> {
                                // Request accepted
                                dialog?.dismiss()
                                // Same dismiss-callback pattern as the rejection branch, with a
                                // success snackbar.
                                dialog?.setOnDismissCallback {
                                    if (view == null) return@setOnDismissCallback
                                    AppHelper.utils.showSuccessSnackbar(
                                        context!!,
                                        layoutRootView,
                                        content.asJsonObject["message"].asString
                                    )

                                    // Empty the message field
                                    edtContactMessage.setText("")
                                    // Only the message is cleared; names, email and phone stay in
                                    // place for another message.
                                    edtContactMessage.requestFocus()
                                }
                            }
                        }
                    }
                }

                // Failure shows a fixed local error text; the code and content passed in are not
                // used.
                override fun onFailed(code: Int, content: JsonElement?) {
                    dialog?.dismiss()
                    dialog?.setOnDismissCallback {
                        if (view == null) return@setOnDismissCallback
                        AppHelper.utils.showErrorSnackbar(
                            context!!,
                            layoutRootView,
                            getString(R.string.err_message)
                        )
                    }
                }
            }
        ).send()
    }

    private fun initHelpers() {
        connectionChecker = NetworkChecker(context!!)
        contactInfo = AppPreferences(context!!)
        dialog = LoadingDialog(context!!)
        databaseHelper = DatabaseHelper(context!!)
        countries = databaseHelper.getAllCountries()
        countryDialog = Dialog(context!!)
        countryDialog.setContentView(R.layout.dialog_country_list)
        // The window is stretched to match the screen so the country list opens full size.
        countryDialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    /**
     * Shows the reused dialog, then attaches a new adapter over the full countries list, so the
     * list is rebuilt on every opening.
     */
    private fun showCountryDialog() {
        countryDialog.show()

        // Set up the country list
        countryDialog.rvCountry.layoutManager = LinearLayoutManager(context)
        val adapter = CountryAdapter(context!!, countries, this)
        countryDialog.rvCountry.adapter = adapter

        // Filter the list while typing
        countryDialog.searchCountry.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // The clear button is visible only while the search box holds text; INVISIBLE
                // keeps its space in the layout.
                if (countryDialog.searchCountry.length() > 0) {
                    countryDialog.ivCloseSearch.visibility = View.VISIBLE
                } else {
                    countryDialog.ivCloseSearch.visibility = View.INVISIBLE
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Each keystroke passes the whole current text to the adapter's filterList.
                adapter.filterList(p0)
            }
        })

        countryDialog.ivCloseSearch.setOnClickListener {
            // Emptying the text fires the watcher, which hides this button and passes the empty
            // text to filterList.
            countryDialog.searchCountry.setText("")
        }
    }

    /**
     * A non-empty stored value is shown and locked by making the field non-focusable; an empty one
     * stays editable and takes focus, so with several empty fields the last one to request focus
     * keeps it.
     */
    private fun fillContactFields() {
        if (emptyIfNull(contactInfo?.firstName).isEmpty()) {
            edtContactFirstName.isFocusable = true
            edtContactFirstName.requestFocus()
        } else {
            edtContactFirstName.isFocusable = false
            edtContactFirstName.setText(contactInfo?.firstName)
        }

        if (emptyIfNull(contactInfo?.lastName).isEmpty()) {
            edtContactLastName.isFocusable = true
            edtContactLastName.requestFocus()
        } else {
            edtContactLastName.isFocusable = false
            edtContactLastName.setText(contactInfo?.lastName)
        }

        if (emptyIfNull(contactInfo?.email).isEmpty()) {
            edtContactEmail.isFocusable = true
            edtContactEmail.requestFocus()
        } else {
            edtContactEmail.isFocusable = false
            edtContactEmail.setText(contactInfo?.email)
        }

        // The phone field is never locked: detectDefaultCountry makes it focusable and writes the
        // stored number whether or not it is empty.
        if (emptyIfNull(contactInfo?.contactNumber).isEmpty()) {
            edtContactPhoneNumber.isFocusable = true
            edtContactPhoneNumber.requestFocus()
        }
        detectDefaultCountry()
    }

    private fun detectDefaultCountry() {
        // Prefill the phone number and detect the country from the mobile network
        edtContactPhoneNumber.isFocusable = true
        edtContactPhoneNumber.setText(contactInfo?.contactNumber)

        // The non-null cast throws if the fragment has no activity.
        val tm = activity?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val phoneUtil = PhoneNumberUtil.getInstance()
        // The ISO code is upper-cased with a fixed locale so it matches region codes whatever the
        // device language; the library maps "US" to 1, giving "+1", and an unknown region to 0,
        // giving "+0".
        val regionCode = tm.networkCountryIso.uppercase(Locale.US)
        val phoneCode = "+${phoneUtil.getCountryCodeForRegion(regionCode)}"
        // Each non-matching row resets the view to the ic_flag_216 drawable and "+1", and a match
        // sets its own flag and code and stops the scan, so the result is the first matching
        // country or that fallback; an empty list sets nothing.
        if (countries.size > 0) {
            for (i in countries.indices) {
                if (countries[i].countryCode == phoneCode) {
                    tvCountryCode.setCompoundDrawablesWithIntrinsicBounds(
                        resources.getDrawable(
                            resources.getIdentifier(
                                "ic_flag_" + countries[i].countryId,
                                "drawable",
                                context?.packageName
                            )
                        ), null, null, null
                    )
                    tvCountryCode.text = countries[i].countryCode
                    break
                } else {
                    tvCountryCode.setCompoundDrawablesWithIntrinsicBounds(
                        resources.getDrawable(
                            resources.getIdentifier(
                                "ic_flag_216",
                                "drawable",
                                context?.packageName
                            )
                        ), null, null, null
                    )
                    tvCountryCode.text = "+1"
                }
            }
        }

        // Set after the default is chosen, so the picker opens even when no country matched.
        tvCountryCode.setOnClickListener {
            showCountryDialog()
        }

    }

    /**
     * Checks fields top to bottom, trimming spaces and control characters at or below ' ' from
     * both ends, and stops at the first failure after setting that field's error and moving focus
     * to it.
     */
    private fun validateForm(): Boolean {
        val firstName = edtContactFirstName.text.toString().trim { it <= ' ' }
        val lastName = edtContactLastName.text.toString().trim { it <= ' ' }
        val email = edtContactEmail.text.toString().trim { it <= ' ' }
        val phone = edtContactPhoneNumber.text.toString().trim { it <= ' ' }
        val message = edtContactMessage.text.toString().trim { it <= ' ' }

        // Validate first name field
        if (firstName.isEmpty()) {
            tilContactFirstName.error = getString(R.string.err_fname_is_required)
            edtContactFirstName.requestFocus()
            return false
        } else if (!AppHelper.utils.isAlphabetic(firstName)) {
            tilContactFirstName.error = getString(R.string.err_fname_invalid)
            edtContactFirstName.requestFocus()
            return false
        }

        // Validate last name field
        if (lastName.isEmpty()) {
            tilContactLastName.error = getString(R.string.err_lname_is_required)
            edtContactLastName.requestFocus()
            return false
        } else if (!AppHelper.utils.isAlphabetic(lastName)) {
            tilContactLastName.error = getString(R.string.err_lname_invalid)
            edtContactLastName.requestFocus()
            return false
        }

        // Validate email address
        if (email.isEmpty()) {
            tilContactEmail.error = getString(R.string.err_email_address_is_required)
            tilContactEmail.requestFocus()
            return false
        } else if (!AppHelper.utils.isValidEmail(email)) {
            tilContactEmail.error = getString(R.string.err_invalid_email)
            edtContactEmail.requestFocus()
            return false
        }

        // Validate phone number
        if (phone.isEmpty() && message.isEmpty()) {
            tilContactMessage.error = getString(R.string.err_message_is_required)
            tilContactPhoneNumber.error = getString(R.string.err_phone_number_is_required)
            edtContactPhoneNumber.requestFocus()
        }

        if (phone.isEmpty()) {
            tilContactPhoneNumber.error = getString(R.string.err_phone_number_is_required)
            edtContactPhoneNumber.requestFocus()
            return false
        } else if (!AppHelper.utils.isValidPhone(phone)) {
            tilContactPhoneNumber.error = getString(R.string.err_invalid_phone_number)
            edtContactPhoneNumber.requestFocus()
            return false
        }

        // Validate message
        if (message.isEmpty()) {
            tilContactMessage.error = getString(R.string.err_message_is_required)
            edtContactMessage.requestFocus()
            return false
        }

        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_contact, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onDestroy() {
        // Cancelling keeps a pending submission from calling back after the fragment is gone; the
        // view checks in the callbacks cover the time between onDestroyView and here.
        contactCall?.cancel()
        super.onDestroy()
    }

    override fun onClick(v: View?) {
        // Branches compare the clicked view with each synthetic view lookup, so each branch
        // matches only its own button.
        when (v) {
            btnSendMessage -> {
                // Clear existing errors
                tilContactFirstName.isErrorEnabled = false
                tilContactLastName.isErrorEnabled = false
                tilContactEmail.isErrorEnabled = false
                tilContactPhoneNumber.isErrorEnabled = false
                tilContactMessage.isErrorEnabled = false
                // Validate form inputs and send request
                if (validateForm()) {
                    // The keyboard is hidden whether or not the device is connected.
                    AppHelper.utils.hideKeyboard(activity!!)
                    if (connectionChecker!!.isConnected()) {
                        // The loading dialog appears before the request starts; its dismissal in
                        // the callback leads to the result snackbar.
                        dialog?.show(getString(R.string.please_wait_))
                        sendContactRequest()
                    } else {
                        AppHelper.utils.showErrorSnackbar(
                            context!!, layoutRootView,
                            getString(R.string.err_no_connection)
                        )
                    }
                }
            }
            // ACTION_DIAL only opens the dialler with the number filled in; the user still places
            // the call, so no call permission is involved.
            fbContactUs -> {
                // Prepare intent using implicit intent for calling
                startActivity(
                    Intent(Intent.ACTION_DIAL).setData(
                        Uri.parse(
                            "tel:0123456789"
                        )
                    )
                )

            }
            // Both share buttons open WebViewActivity, passing the page address under the "terms"
            // key and a title string under "title".
            fbShareTwitter -> {
                // Open the Twitter share page in the web view
                startActivity(
                    Intent(
                        context, WebViewActivity::class.java
                    ).putExtra(
                        "terms",
                        "https://twitter.com/intent/tweet/?url=https://courses.example/courses/567856&text=Inductive%20Bible%20Study"

                    ).putExtra("title", getString(R.string.twitter))
                )
            }
            fbShareFb -> {
                // Open the Facebook share page in the web view
                startActivity(
                    Intent(
                        context, WebViewActivity::class.java
                    ).putExtra(
                        "terms",
                        "https://www.facebook.com/sharer.php?u=https://courses.example/courses/567856"                    ).putExtra(
                        "title",
                        getString(R.string.facebook)
                    )
                )
            }
            // ACTION_SENDTO with a mailto: URI limits the handling apps to email clients.
            fbShareMail -> {
                // Prepare intent using implicit intent for sending an e-mail
                startActivity(
                    Intent(Intent.ACTION_SENDTO).setData(
                        Uri.parse(
                            "mailto:" + "contact@mail.example"
                        )
                    )
                )
            }
        }
    }

    /**
     * Called by the adapter when a row is picked: puts that country's flag and code in the prefix
     * view that sendContactRequest reads, closes the dialog and clears the search text.
     */
    override fun onCountrySelect(countryId: Int?, countryCode: String?) {
        tvCountryCode.setCompoundDrawablesWithIntrinsicBounds(
            resources.getDrawable(
                resources.getIdentifier(
                    "ic_flag_$countryId",
                    "drawable",
                    context?.packageName
                )
            ), null, null, null
        )
        tvCountryCode.text = countryCode
        countryDialog.dismiss()
        countryDialog.searchCountry.setText("")
    }


}
