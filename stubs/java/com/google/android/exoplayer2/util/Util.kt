// Stand-in for ExoPlayer 2: only the members this app calls; builds the "<app>/<version> (Linux;Android <release>)" user agent.
package com.google.android.exoplayer2.util

import android.content.Context
import android.os.Build

object Util {
    @JvmStatic
    fun getUserAgent(context: Context, applicationName: String): String {
        val versionName = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
        } catch (e: Exception) {
            "?"
        }
        // Lacks the library version ExoPlayer appends.
        return "$applicationName/$versionName (Linux;Android ${Build.VERSION.RELEASE})"
    }
}
