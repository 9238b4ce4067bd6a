/*
 * Stores the user's profile, auth tokens, push token and rate-dialog counters in one private
 * SharedPreferences file. Each getter reads the file and falls back to a default when a key is
 * missing. Each setter writes through a single shared Editor and calls apply(), so later reads see
 * the value at once while the disk write runs in the background. isLoggedIn and resetPreferences
 * work on the same keys.
 */
package app.facebook.auth

import android.content.Context
import android.content.SharedPreferences

class AppPreferences(context: Context) {
    /**
     * Opened once in init; every getter reads this file directly, with no copy cached in the
     * class.
     */
    private val preferences: SharedPreferences
    /**
     * One Editor is shared by all setters, and edits pile up on it, so each apply() also writes
     * any other change still pending there.
     */
    private val editor: SharedPreferences.Editor
    /**
     * Used only inside resetPreferences to carry the push token across the clear; getPushToken and
     * setPushToken read and write storage, not this field.
     */
    private var pushToken: String? = ""

    var firstName: String?
        get() = nullToEmpty(preferences.getString("firstName", ""))
        set(value) {
            editor.putString("firstName", value)
            editor.apply()
        }

    var lastName: String?
        get() = nullToEmpty(preferences.getString("lastName", ""))
        set(value) {
            editor.putString("lastName", value)
            editor.apply()
        }

    /**
     * Assigning null here or in the other String setters removes the key, so the getter then
     * returns the default "".
     */
    var contactNumber: String?
        get() = preferences.getString("contactNumber", "")
        set(contactNumber) {
            editor.putString("contactNumber", contactNumber)
            editor.apply()
        }

    var email: String?
        get() = preferences.getString("email", "")
        set(email) {
            editor.putString("email", email)
            editor.apply()
        }

    var userId: String?
        get() = preferences.getString("userId", "")
        set(userId) {
            editor.putString("userId", userId)
            editor.apply()
        }

    var profilePhoto: String?
        get() = preferences.getString("profilePhoto", "")
        set(value) {
            editor.putString("profilePhoto", value)
            editor.apply()
        }

    /**
     * Kept under the key held in falseKey, with default false; assigning null makes the setter's
     * !! throw NullPointerException.
     */
    var isPhoneLogin: Boolean?
        get() = preferences.getBoolean(falseKey, false)
        set(value) {
            editor.putBoolean(falseKey, value!!)
            editor.apply()
        }

    var countryCode: String?
        get() = preferences.getString("countryCode", "")
        set(countryCode) {
            editor.putString("countryCode", countryCode)
            editor.apply()
        }

    var accessToken: String?
        get() = preferences.getString("accessToken", "")
        set(accessToken) {
            editor.putString("accessToken", accessToken)
            editor.apply()
        }

    var updateType: Int?
        get() = preferences.getInt(updateTypeKey, 0)
        set(type) {
            editor.putInt(updateTypeKey, intOrZero(type))
            editor.apply()
        }


    fun getPushToken(): String? {
        return preferences.getString("pushToken", "")
    }

    fun setPushToken(pushToken: String?) {
        editor.putString("pushToken", pushToken)
        editor.apply()
    }

    fun setPending(value: String?) {
        editor.putString(pendingKey, value)
        editor.apply()
    }

    /**
     * Defaults to 1 before the first write, not 0.
     */
    var rateCount: Int?
        get() = preferences.getInt(rateCountKey, 1)
        set(value) {
            editor.putInt(rateCountKey, intOrZero(value))
            editor.apply()
        }

    /**
     * With nothing stored, the getter returns the current time, so the elapsed time measured from
     * it is about zero. Assigning null stores nothing but still calls apply().
     */
    var rateClickTime: Long?

        get() = preferences.getLong(rateClickTimeKey, System.currentTimeMillis())
        set(timeMillis) {
            if (timeMillis != null) {
                editor.putLong(rateClickTimeKey, timeMillis)
            }
            editor.apply()
        }

    /**
     * Reads 0 until first written, which formats as the epoch date.
     */
    var rateDialogDate : Long?
        get() = preferences.getLong(rateDialogDateKey, 0)
        set(value) {
            if (value != null) {
                editor.putLong(rateDialogDateKey, value)
            }
            editor.apply()
        }

    var showRateDialog: Boolean
        get() = preferences.getBoolean(showRateDialogKey, false)
        set(flag) {
            editor.putBoolean(showRateDialogKey, flag)
            editor.apply()
        }

     fun setReplyLimit(value: String?) {
        editor.putString(replyLimitKey, value)
        editor.apply()
    }
     var replyCount: String?
        get() = preferences.getString(replyCountKey, "")
        set(value) {
            editor.putString(replyCountKey, value)
            editor.apply()
        }
    init {
        preferences = context.getSharedPreferences("ChasingSacred", Context.MODE_PRIVATE)
        editor = preferences.edit()
        editor.apply()
    }

    /**
     * Missing keys read as "", so this stays false until both userId and accessToken hold
     * non-empty text.
     */
    val isLoggedIn: Boolean
        get() = userId!!.isNotEmpty() && accessToken!!.isNotEmpty()

    // Clears all stored values but keeps the push token
    fun resetPreferences() {
        // Must be read before clear(), which drops every key in the file; setPushToken then writes
        // it back as a second edit.
        pushToken = getPushToken()!!
        editor.clear().apply()
        setPushToken(pushToken)
    }

    companion object {
        val falseKey = "false"
        val pendingKey = "pending"
        val updateTypeKey="updateType"
        val rateCountKey = "rateCount"
        val rateClickTimeKey = "rateClickTime"
        val showRateDialogKey = "showRateDialog"
        val rateDialogDateKey = "rateDialogDate"
        val replyLimitKey = "replyLimit"
        val replyCountKey = "replyCount"
    }
}
