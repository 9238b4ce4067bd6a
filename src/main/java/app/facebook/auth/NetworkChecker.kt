/*
 * Reads connectivity from ConnectivityManager's active network; isOnline and isNetworkAvailable
 * return exactly what isConnected does.
 */
package app.facebook.auth

import android.content.Context
import android.net.ConnectivityManager

/**
 * Tells whether the device has a connected network. A null context counts as offline.
 */
class NetworkChecker(private val context: Context?) {

    fun isConnected(): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // No active network or no manager yields false through the null chain.
        return manager?.activeNetworkInfo?.isConnected == true
    }

    fun isOnline() = isConnected()

    fun isNetworkAvailable() = isConnected()
}
