/*
 * Shows the signed-in user's profile from AppPreferences and routes taps on the account menu to
 * other screens or to logout. onViewCreated runs populateProfile, which builds the helpers kept in
 * the fields, then bindClickListeners, which sends every menu view's taps to this fragment's
 * onClick. A logout tap opens a confirmation dialog; when online it shows loadingDialog, sends
 * LogoutRequest and signs out of Google, Facebook and, on HomeActivity, phone auth. The request
 * callbacks dismiss loadingDialog, and their dismiss callbacks show a message and restart the app
 * at SplashActivity in a cleared task. Edit profile reports back with result code 200, which
 * refreshes the name and initials here and in the HomeActivity drawer header.
 */
package app.account

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import app.bible.bookmark.BookmarkFragment
import app.auth.PhoneAuthHelper
import app.database.ChasingSacredDatabase as DatabaseHelper
import app.facebook.auth.AppHelper
import app.facebook.auth.AppPreferences
import app.facebook.auth.FacebookLoginHelper
import app.facebook.auth.GoogleSignInHelper
import app.facebook.auth.NavLabels
import app.facebook.auth.NetworkChecker
import app.facebook.auth.emptyIfNull
import app.facebook.auth.nullToEmpty
import app.network.request.CommentCallback
import app.network.request.LogoutRequest
import com.bumptech.glide.Glide
import com.evmedor.sacred.R
import com.evmedor.sacred.screen.ChangePasswordActivity
import com.evmedor.sacred.screen.EditProfileActivity
import com.evmedor.sacred.screen.HomeActivity
import com.evmedor.sacred.screen.NotificationSettingActivity
import com.evmedor.sacred.screen.SplashActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonElement
import de.hdodenhof.circleimageview.CircleImageView
import app.ui.dialog.LoadingDialog
import app.ui.dialog.listener.DialogCallback
import retrofit2.Call

/**
 * One onClick serves every bound view. populateProfile must run before any click, because
 * networkHelper, googleUtil, facebookUtil and databaseHelper are only assigned there.
 */
class AccountFragment : Fragment(), View.OnClickListener {

    /**
     * Null until populateProfile runs. It supplies the profile fields and isPhoneLogin, and
     * resetPreferences is called on it during logout.
     */
    private var user: AppPreferences? = null
    /**
     * The dialog and onClick dereference this with !!, so they depend on populateProfile having
     * run in onViewCreated.
     */
    private var networkHelper: NetworkChecker? = null
    /**
     * Kept so that onDestroy can cancel a logout request that is still pending.
     */
    private var logoutCall: Call<JsonElement>? = null
    /**
     * Shown just before requestLogout and dismissed by every branch of its callbacks.
     */
    private var loadingDialog: LoadingDialog? = null
    /**
     * These lateinit helpers throw UninitializedPropertyAccessException if they are read before
     * populateProfile assigns them.
     */
    private lateinit var googleUtil: GoogleSignInHelper
    private lateinit var facebookUtil: FacebookLoginHelper
    private lateinit var databaseHelper: DatabaseHelper

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both calls use requireView(), which is valid here because onCreateView has already
        // returned the inflated layout.
        populateProfile()
        bindClickListeners()
    }

    /**
     * onClick finds these same ids again at tap time and matches the tapped view against those
     * lookups.
     */
    private fun bindClickListeners() {
        requireView().findViewById<ImageView>(R.id.edit_profile_img).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.icPassword).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.bookmark_img).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.notification_img).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.notes_txt).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.bookmark_txt).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.notification_txt).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvPassword).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.logout_txt).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.logout_img).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.notes_img).setOnClickListener(this)
    }

    /**
     * A stateless object reused as the negative button's listener; the safe call tolerates a null
     * dialog.
     */
    private object CancelListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.cancel()
        }
    }

    /**
     * setCancelable(false) means only the two buttons close the dialog.
     */
    private fun showLogoutDialog(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.confirm_logout))
            .setCancelable(false)
            .setPositiveButton(context.getString(R.string.confirm),
                DialogInterface.OnClickListener { dialog, which ->
                    if (networkHelper!!.isConnected()) {
                        // The loader is shown before the request starts, so every success or
                        // failure branch has a dialog to dismiss.
                        loadingDialog?.show(getString(R.string.please_wait_))
                        requestLogout()
                        // Google and Facebook sign-out run as soon as the request is sent, without
                        // waiting for its result, so they happen even if onFailed follows.
                        googleUtil.signOutGoogle()
                        facebookUtil.logOut()
                        if (context is HomeActivity) {
                            PhoneAuthHelper.signOut()
                        }
                    } else {
                        // Offline: only a snackbar is shown and nothing is signed out.
                        AppHelper.utils.showErrorSnackbar(
                            context,
                            requireView().findViewById<ConstraintLayout>(R.id.accountRootView),
                            getString(R.string.err_no_connection)
                        )
                    }
                    // The dialog is cancelled in both the connected and offline branches.
                    dialog.cancel()

                })
            .setNegativeButton(context.getString(R.string.cancel), CancelListener)
        builder.create().show()
    }

    private fun populateProfile() {
        // context!! throws if the fragment is not attached. The HomeActivity casts below throw
        // ClassCastException under any other host.
        user = AppPreferences(context!!)
        networkHelper = NetworkChecker(context)
        databaseHelper = DatabaseHelper(context!!)
        loadingDialog = LoadingDialog(context!!)
        googleUtil = GoogleSignInHelper(activity as HomeActivity)
        facebookUtil = FacebookLoginHelper(activity as HomeActivity)
        val utils = AppHelper.utils
        // isPhoneLogin marks the phone-number account layout. The !! throws if user is null.
        if (user?.isPhoneLogin!!) {
            // Phone-number account: hide the password entry and show the number with its country flag
            requireView().findViewById<TextView>(R.id.tvPassword).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.icPassword).visibility = View.GONE
            requireView().findViewById<View>(R.id.viewPassword).visibility = View.GONE
            val email = requireView().findViewById<TextView>(R.id.profileEmail)
            // With countryCode 44 the database is queried with "+44", and the drawable name is
            // "ic_flag_" followed by the id it returns.
            val id = "ic_flag_" + databaseHelper.getCountryId("+" + user?.countryCode)
            // If no drawable has that name, getIdentifier returns 0 and getDrawable(0) throws
            // Resources.NotFoundException.
            email.setCompoundDrawablesWithIntrinsicBounds(
                resources.getDrawable(
                    resources.getIdentifier(
                        id,
                        "drawable",
                        context?.packageName
                    )
                ), null, null, null
            )
            // With countryCode 44 and contactNumber 12345 the text reads "+44-12345".
            email.text = "+" + ("${user?.countryCode}-" + user?.contactNumber)
        } else {
            val email = requireView().findViewById<TextView>(R.id.profileEmail)
            email.text = emptyIfNull(user?.email)
        }
        val name = requireView().findViewById<TextView>(R.id.profileName)
        // With both names empty this produces a single space, which the trim on the next use
        // removes.
        name.text = "${nullToEmpty(user?.firstName)} ${nullToEmpty(user?.lastName)}"
        val initials = requireView().findViewById<AppCompatTextView>(R.id.profileInitial)
        // Initials come from the displayed, trimmed full name, not from the raw preference values.
        initials.text = utils.initials(name.text.toString().trim())
        // A photo is used only when it is non-empty and is not the literal text "null"; either
        // failure falls through to showing the initials.
        if (!user?.profilePhoto.isNullOrEmpty()) {
            if (emptyIfNull(user?.profilePhoto) != "null") {

                // The load is skipped when the fragment has no activity.
                activity?.let {
                    Glide.with(it)
                        .load(user?.profilePhoto).into(requireView().findViewById<CircleImageView>(R.id.profile_image))
                }

                // INVISIBLE keeps the initials' layout space. The return skips the VISIBLE
                // assignment at the end.
                initials.visibility = View.INVISIBLE
                return
            }
        }
        // No usable photo: show the initials instead
        initials.visibility = View.VISIBLE

    }

    /**
     * userId!! throws if user or its id is null. fetch() starts the call, and the result reaches
     * the CommentCallback below.
     */
    private fun requestLogout() {
        logoutCall = LogoutRequest(
            requireContext(), user?.userId!!,
            object : CommentCallback {
                override fun onSuccess(code: Int, content: JsonElement?) {
                    // A null body runs none of the branches; a code other than 0, 1 or 5 only
                    // dismisses the loadingDialog.
                    if (content != null) {
                        when (code) {
                            // Code 0 resets preferences before dismissing and again inside the
                            // dismiss callback. The snackbar text is the server's "message".
                            0 -> {
                                user?.resetPreferences()
                                loadingDialog?.dismiss()
                                loadingDialog?.setOnDismissCallback(object : DialogCallback {
                                    override fun onDismissed(loader: LoadingDialog) {
                                        AppHelper.utils.showErrorSnackbar(
                                            requireContext(),
                                            requireView().findViewById<ConstraintLayout>(R.id.accountRootView),
                                            content.asJsonObject.get("message").asString
                                        )
                                        // CLEAR_TASK with NEW_TASK leaves SplashActivity as the
                                        // only activity in a fresh task. finishAffinity then
                                        // closes this activity's affinity stack.
                                        startActivity(
                                            Intent(requireContext(), SplashActivity::class.java)
                                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                                        )
                                        user?.resetPreferences()
                                        activity?.finishAffinity()
                                    }
                                })
                            }
                            // Code 1 shows the server message as a Toast, clears the colour prefs
                            // in the database, and resets preferences only inside the dismiss
                            // callback.
                            1 -> {
                                loadingDialog?.dismiss()
                                loadingDialog?.setOnDismissCallback(object : DialogCallback {
                                    override fun onDismissed(loader: LoadingDialog) {
                                        Toast.makeText(
                                            requireContext(), content.asJsonObject.get("message").asString,
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        databaseHelper.clearColorPrefs()
                                        startActivity(
                                            Intent(requireContext(), SplashActivity::class.java)
                                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                                        )
                                        user?.resetPreferences()
                                        activity?.finishAffinity()
                                    }
                                })
                            }
                            // Code 5 resets preferences once, before dismissal. It shows the local
                            // force-logout string instead of the server message and leaves colour
                            // prefs untouched.
                            5 -> {
                                user?.resetPreferences()
                                loadingDialog?.dismiss()
                                loadingDialog?.setOnDismissCallback(object : DialogCallback {
                                    override fun onDismissed(loader: LoadingDialog) {
                                        AppHelper.utils.showErrorSnackbar(
                                            requireContext(),
                                            requireView().findViewById<ConstraintLayout>(R.id.accountRootView),
                                            getString(R.string.err_force_logout)
                                        )
                                        startActivity(
                                            Intent(requireContext(), SplashActivity::class.java)
                                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                                        )
                                        activity?.finishAffinity()
                                    }
                                })
                            }
                            else -> loadingDialog?.dismiss()
                        }
                    }
                }

                // Failure only shows a generic error. Local preferences stay as they are, though
                // the dialog has already run the Google and Facebook sign-outs.
                override fun onFailed(code: Int, content: JsonElement?) {
                    loadingDialog?.dismiss()
                    loadingDialog?.setOnDismissCallback(object : DialogCallback {
                        override fun onDismissed(loader: LoadingDialog) {
                            AppHelper.utils.showErrorSnackbar(
                                requireContext(),
                                requireView().findViewById<ConstraintLayout>(R.id.accountRootView),
                                getString(R.string.err_message)
                            )
                        }
                    })
                }
            }).fetch()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false; the fragment manager adds the returned view to the container.
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    /**
     * Only resultCode is checked, so any started activity that returns 200 triggers this refresh.
     * The name is re-read from the same user object, and the photo is not reloaded.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 200) {
            val name = requireView().findViewById<TextView>(R.id.profileName)
            name.text =
                "${nullToEmpty(user?.firstName)} ${nullToEmpty(user?.lastName)}"
            val initials = requireView().findViewById<AppCompatTextView>(R.id.profileInitial)
            initials.text = AppHelper.utils.initials(name.text.toString().trim())
            // The result comes to this fragment, so Home's drawer header is refreshed from here.
            (activity as? HomeActivity)?.updateProfileHeader()
        }
    }

    override fun onDestroy() {
        // Cancelled before super.onDestroy(). The callbacks call requireContext() and
        // requireView(), which throw once the fragment is detached.
        logoutCall?.cancel()
        super.onDestroy()
    }

    override fun onClick(v: View?) {
        // The branches are tried in order, each comparing v with a fresh findViewById result, and
        // the first match wins.
        when (v) {
            requireView().findViewById<ImageView>(R.id.edit_profile_img) -> {
                // Request code 200 matches the result code that onActivityResult checks.
                startActivityForResult(
                    Intent(requireContext(), EditProfileActivity::class.java),
                    200
                )
            }
            requireView().findViewById<ImageView>(R.id.icPassword),
            requireView().findViewById<TextView>(R.id.tvPassword) -> {
                // Offline taps only show a snackbar. FLAG_ACTIVITY_CLEAR_TOP reuses an existing
                // ChangePasswordActivity in the task and clears anything above it.
                if (networkHelper!!.isConnected()) {
                    startActivity(
                        Intent(requireContext(), ChangePasswordActivity::class.java).setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                        )
                    )
                } else {
                    AppHelper.utils.showErrorSnackbar(
                        requireContext(),
                        requireView().findViewById<ConstraintLayout>(R.id.accountRootView),
                        getString(R.string.err_no_connection)
                    )
                }
            }

            requireView().findViewById<ImageView>(R.id.notification_img),
            requireView().findViewById<TextView>(R.id.notification_txt) -> {
                // Same connectivity gate as the password entry, but the activity starts with no
                // extra flags.
                if (networkHelper!!.isConnected()) {
                    startActivity(
                        Intent(requireContext(), NotificationSettingActivity::class.java))
                } else {
                    AppHelper.utils.showErrorSnackbar(
                        requireContext(),
                        requireView().findViewById<ConstraintLayout>(R.id.accountRootView),
                        getString(R.string.err_no_connection)
                    )
                }
            }

            requireView().findViewById<ImageView>(R.id.bookmark_img),
            requireView().findViewById<TextView>(R.id.bookmark_txt) -> {
                (activity as HomeActivity).apply {
                    // Replaces this fragment, then syncs the toolbar title, the bottom navigation
                    // and the drawer's checked item to bookmarks.
                    switchFragment(BookmarkFragment(), NavLabels.bookmarksLabel)
                    updateToolbar(NavLabels.bookmarksLabel)
                    AppHelper.utils.resetBottomNavigation(findViewById<BottomNavigationView>(R.id.bottomNavigationView))
                    findViewById<NavigationView>(R.id.navigationView).setCheckedItem(R.id.side_nav_bookmarks)
                }
            }
            requireView().findViewById<ImageView>(R.id.notes_img),
            requireView().findViewById<TextView>(R.id.notes_txt) -> {
                (activity as HomeActivity).apply {
                    // Same sequence as bookmarks, with the notes label and the notes drawer item.
                    switchFragment(NotesListFragment(), NavLabels.notesLabel)
                    updateToolbar(NavLabels.notesLabel)
                    AppHelper.utils.resetBottomNavigation(findViewById<BottomNavigationView>(R.id.bottomNavigationView))
                    findViewById<NavigationView>(R.id.navigationView).setCheckedItem(R.id.side_nav_notes)
                }
            }
            requireView().findViewById<ImageView>(R.id.logout_img),
            requireView().findViewById<TextView>(R.id.logout_txt) -> {
               // Logout happens only through the confirmation dialog, never directly on the tap.
               showLogoutDialog(requireContext())
            }
        }
    }
}
