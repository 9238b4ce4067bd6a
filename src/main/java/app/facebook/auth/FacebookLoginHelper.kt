/*
 * Runs Facebook sign-in and then signs the user in to the app's backend. registerCallback has to
 * be set up first; it receives the result that logIn starts. On success, a Graph request reads the
 * profile into this object's fields, and launchLogin sends those fields to the backend through
 * SocialLogin. A successful reply stores the returned user in AppPreferences and opens
 * HomeActivity. A reply with status 0 calls logOut, which clears both the SDK session and the
 * stored preferences.
 */
package app.facebook.auth

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.network.request.CommentCallback
import app.network.request.SocialLogin
import app.ui.dialog.LoadingDialog
import com.evmedor.sacred.R
import com.evmedor.sacred.screen.HomeActivity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.gson.JsonElement
import retrofit2.Call

class FacebookLoginHelper(val activity: AppCompatActivity, private val fragment: Fragment? = null) {
    /**
     * These are filled only by the Graph response handler and are never reset. A field missing
     * from a later response keeps the value from an earlier attempt.
     */
    private var email = ""
    private var userId = ""
    private var firstName = ""
    private var lastName = ""
    private var sessionManager: AppPreferences? = AppPreferences(activity)
    /**
     * Holds the call returned by send(), so the request outlives this method.
     */
    private var call: Call<JsonElement>? = null
    private var loadingDialog: LoadingDialog? = LoadingDialog(activity)

    /**
     * Shows the waiting dialog, then posts the profile with the provider "facebook". What happens
     * next depends on the status the callback receives.
     */
    private fun launchLogin(email: String, firstName: String, lastName: String, userId: String) {
        loadingDialog?.show(activity.getString(R.string.please_wait_))
        call = SocialLogin(activity, firstName, lastName, email, userId, "facebook", object :
            CommentCallback {
            override fun onSuccess(status: Int, json: JsonElement?) {
                if (json != null) {
                    // Status 1 means success and 0 means the server rejected the login. Any other
                    // status is ignored.
                    when (status) {
                        1 -> {
                            Toast.makeText(activity, json.asJsonObject["message"].asString, Toast.LENGTH_SHORT).show()
                            loadingDialog?.dismiss()
                            // If "content" is missing, the message is still shown and the dialog
                            // closed, but the user stays on the current screen.
                            if (json.asJsonObject.has("content")) {
                                val objContent = json.asJsonObject["content"].asJsonObject
                                if (sessionManager != null) sessionManager!!.userId = objContent["userId"].asString
                                if (sessionManager != null) sessionManager!!.accessToken = objContent["accessToken"].asString
                                // A name sent by the server takes priority. The name read from
                                // Facebook is used only when the server's value is JSON null.
                                if (objContent["firstName"].isJsonNull) {
                                    if (sessionManager != null) sessionManager!!.firstName = firstName
                                } else {
                                    if (sessionManager != null) sessionManager!!.firstName = objContent["firstName"].asString
                                }
                                if (objContent["lastName"].isJsonNull) {
                                    if (sessionManager != null) sessionManager!!.lastName = lastName
                                } else {
                                    if (sessionManager != null) sessionManager!!.lastName = objContent["lastName"].asString
                                }
                                if (sessionManager != null) sessionManager!!.email = objContent["email"].asString
                                // finishAffinity closes this activity and those beneath it in the
                                // task, so Back cannot return to the login screen.
                                activity.startActivity(Intent(activity, HomeActivity::class.java))
                                activity.finishAffinity()
                            }
                        }
                        0 -> {
                            Toast.makeText(activity, json.asJsonObject["message"].asString, Toast.LENGTH_SHORT).show()
                            logOut()
                            loadingDialog?.dismiss()
                        }
                    }
                }
            }

            // The status and body are ignored; every failure shows the same toast.
            override fun onFailed(status: Int, json: JsonElement?) {
                loadingDialog?.dismiss()
                Toast.makeText(activity, "Failed", Toast.LENGTH_SHORT).show()
            }
        }).send()
    }

    /**
     * Requests the email and public_profile permissions. When a fragment was given, it hosts the
     * login so the result is delivered through it.
     */
    fun logIn() {
        if (fragment != null) {
            LoginManager.getInstance().logInWithReadPermissions(
                fragment, listOf("email", "public_profile"))
        } else {
            LoginManager.getInstance().logInWithReadPermissions(
            activity, listOf("email", "public_profile"))
        }
    }

    /**
     * Also called after a server rejection (status 0), so a refused account does not stay half
     * signed in.
     */
    fun logOut() {
        LoginManager.getInstance().logOut()
        sessionManager?.resetPreferences()
    }

    /**
     * Attaches the handler to the shared LoginManager. The given CallbackManager must be the one
     * that receives the login result.
     */
    fun registerCallback(callbackManager: CallbackManager) {
        LoginManager.getInstance().registerCallback(
            callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    try {
                        // Asks for the signed-in user's own profile. executeAsync runs the request
                        // off the caller, and this lambda runs once the response arrives.
                        val request = GraphRequest.newMeRequest(
                            loginResult.accessToken
                        ) { jsonObj, response ->

                            try {
                                // Without an id, nothing else is read and an error toast is shown.
                                // With an id but no email, the backend is never called, because
                                // launchLogin needs the email.
                                if (jsonObj.has("id") && jsonObj.getString("id") != null)
                                    userId = jsonObj.getString("id")
                                if (userId.isNotEmpty()) {
                                    if (jsonObj.has("email") && jsonObj.getString("email") != null)
                                        email = jsonObj.getString("email")
                                    if (jsonObj.has("first_name") && jsonObj.getString("first_name") != null)
                                        firstName = emptyIfNull(jsonObj.getString("first_name"))
                                    if (jsonObj.has("last_name") && jsonObj.getString("last_name") != null)
                                        lastName = emptyIfNull(jsonObj.getString("last_name"))
                                    if (email.isNotEmpty()) {
                                        // The photo address is built from the user id and saved
                                        // before the backend call, so it is stored even if that
                                        // call later fails.
                                        if (sessionManager != null) sessionManager!!.profilePhoto = "https://graph.facebook.com/${userId}/picture?type=large"
                                        launchLogin(email, firstName, lastName, userId)
                                    } else {
                                        loadingDialog?.dismiss()
                                        Toast.makeText(activity, "No account found", Toast.LENGTH_LONG).show()
                                    }
                                } else {
                                    loadingDialog?.dismiss()
                                    Toast.makeText(activity, "Something went wrong", Toast.LENGTH_LONG).show()
                                }
                            } catch (e: Exception) {
                                if (loadingDialog?.isShowing!!) loadingDialog?.dismiss()
                                Toast.makeText(activity, "Something went wrong", Toast.LENGTH_LONG).show()
                            }
                        }
                        // The fields parameter limits the response to the four values read above.
                        val bundle = Bundle()
                        bundle.putString(
                            "fields",
                            "email,id,first_name,last_name"
                        )
                        request.parameters = bundle
                        request.executeAsync()
                    } catch (e: Exception) {
                        if (loadingDialog?.isShowing!!) loadingDialog?.dismiss()
                        Toast.makeText(activity, "Something went wrong", Toast.LENGTH_LONG).show()
                    }
                }

                // A cancelled login only closes the dialog; the stored fields and preferences are
                // left as they were.
                override fun onCancel() {
                    if (loadingDialog?.isShowing!!) loadingDialog?.dismiss()
                }

                override fun onError(exception: FacebookException) {
                    if (loadingDialog?.isShowing!!) loadingDialog?.dismiss()
                    Toast.makeText(activity, "Something went wrong", Toast.LENGTH_LONG).show()
                }
            })
    }
}
