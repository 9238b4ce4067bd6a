/*
 * Runs Google sign-in for an activity and trades the resulting account for a session from the
 * app's server. The init block builds a sign-in client that asks for an ID token and email, and
 * publishes it through the companion's googleSignInClient. launchSignIn opens the chooser.
 * handleSignInResult takes the completed task, checks the account fields and calls
 * signInWithServer. That call shows the loading dialog and sends a SocialLogin request. On success
 * it stores the user in AppPreferences and opens HomeActivity; when the server rejects the
 * account, it signs out of Google.
 */
package app.facebook.auth

import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.network.request.CommentCallback
import app.network.request.SocialLogin
import app.ui.dialog.LoadingDialog
import com.evmedor.sacred.R
import com.evmedor.sacred.screen.HomeActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.gson.JsonElement
import retrofit2.Call

class GoogleSignInHelper(private val activity: AppCompatActivity) {

    private lateinit var signInClient: GoogleSignInClient
    private lateinit var progressDialog: LoadingDialog
    private lateinit var prefs: AppPreferences
    /**
     * Holds the Call returned by send() for the latest server request.
     */
    private var pendingCall: Call<JsonElement>? = null

    companion object {
        /**
         * Each new helper's init overwrites this with its own client; outside code can read it but
         * not assign it.
         */
        lateinit var googleSignInClient: GoogleSignInClient
            private set
    }
    init {
        progressDialog = LoadingDialog(activity)
        prefs = AppPreferences(activity)
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(activity.getString(R.string.android_web_client_id))
            .requestEmail().build()

        signInClient = GoogleSignIn.getClient(activity, gso)
        try {
            googleSignInClient = signInClient
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun signInWithServer(email: String, first_name: String, last_name: String, id: String) {
        progressDialog.show(activity.getString(R.string.please_wait_))
        pendingCall = SocialLogin(activity, first_name, last_name, email, id, "google", object : CommentCallback {
            override fun onSuccess(flag: Int, response: JsonElement?) {

                // Only flags 1 and 0 are handled. A null response or any other flag runs neither
                // branch, so the loading dialog stays up.
                if (response != null) {
                    if (flag == 1) {
                        val msg = response.asJsonObject.get("message")
                        Toast.makeText(activity, msg.asString, Toast.LENGTH_SHORT).show()

                        progressDialog.dismiss()
                        // Without content, the toast shows and the dialog closes, but nothing is
                        // stored and no screen opens.
                        if (response.asJsonObject.has("content")) {
                            val json = response.asJsonObject.get("content").asJsonObject
                            // The content must carry userId, accessToken and email as non-null
                            // strings, since asString throws otherwise.
                            prefs.userId = json.get("userId").asString
                            prefs.accessToken = json.get("accessToken").asString
                            // The server's name fields win. The Google first_name is used only
                            // when isJsonNull is true for the server's "firstName".
                            if(json.get("firstName").isJsonNull){
                                prefs.firstName=first_name
                            }else{
                                prefs.firstName=json.get("firstName").asString
                            }
                            if (json.get("lastName").isJsonNull){
                                prefs.lastName=last_name
                            }else{
                                prefs.lastName=json.get("lastName").asString
                            }


                            prefs.email = json.get("email").asString
                            // finishAffinity() then closes this activity and those beneath it in
                            // the task, so Back does not return here.
                            activity.startActivity(Intent(activity, HomeActivity::class.java))
                            activity.finishAffinity()
                        }
                    } else if (flag == 0) {

                        val msg = response.asJsonObject.get("message")
                        Toast.makeText(activity, msg.asString, Toast.LENGTH_SHORT).show()
                        // Sign-out's completion listener also resets the stored preferences.
                        signOutGoogle()
                        progressDialog.dismiss()

                    }
                }

            }

            override fun onFailed(errorCode: Int, content: JsonElement?) {
                // The error code and content are not read; the user sees only a generic toast.
                progressDialog.dismiss()
                Toast.makeText(activity, "Failed", Toast.LENGTH_SHORT).show()
            }

        }).send()

    }

    /**
     * Only ApiException is caught, and only logged with its code. Any other exception from getResult()
     * propagates to the caller.
     */
    fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // Throws ApiException when the sign-in task failed.
            val account = completedTask.getResult(ApiException::class.java)

            if(account!=null){


                // If any of the four fields is missing, it stops here with a toast and sends no
                // server request.
                if (account.email==null||account.givenName==null||account.familyName==null||account.id==null){

                    Toast.makeText(activity, "Something went wrong", Toast.LENGTH_LONG).show()
                }else{
                    val email = account.email!!
                    val firstName = account.givenName!!
                    val lastName = account.familyName!!

                    val gID = account.id!!
                    signInWithServer(email, firstName, lastName, gID)
                    // Written right after signInWithServer returns, not inside its success
                    // callback.
                    prefs.profilePhoto = emptyIfNull(account.photoUrl?.toString())
                }

            }else{
                if (progressDialog.isShowing!!) progressDialog.dismiss()
                Toast.makeText(activity, "No account found", Toast.LENGTH_LONG).show()
            }

        } catch (e: ApiException) {
            AppLog.logWithTag("app", "signInResult:failed code=" + e.statusCode +" "+e.message)

        }
    }
    fun launchSignIn() {
        // The chooser's result comes back to the activity's onActivityResult under request code
        // 200.
        activity.startActivityForResult(signInClient!!.signInIntent, 200)
    }

    fun signOutGoogle() {
        signInClient!!.signOut()
        // The preferences reset runs when the sign-out task completes, whether or not it
        // succeeded.
        signInClient?.signOut()?.addOnCompleteListener(object : OnCompleteListener<Void> {
            override fun onComplete(task: Task<Void>) {
                prefs!!.resetPreferences()
            }
        })
    }
}
