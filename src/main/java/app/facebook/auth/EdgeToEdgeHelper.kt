/*
 * Lets an activity draw under a transparent status bar and turns off system-window fitting on a
 * drawer layout and its second child. setupEdgeToEdge sets the window flags by API level, then
 * calls fixDrawerInsets.
 */
package app.facebook.auth

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.ViewGroup
import android.view.WindowManager
import androidx.drawerlayout.widget.DrawerLayout

object EdgeToEdgeHelper {

    fun setupEdgeToEdge(activity: Activity, drawerLayout: DrawerLayout) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            activity.window.statusBarColor = Color.TRANSPARENT
        } else {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        fixDrawerInsets(drawerLayout)
    }

    fun fixDrawerInsets(drawerLayout: DrawerLayout) {
        // Child 1 must exist and be a ViewGroup, or the cast throws.
        val navView = drawerLayout.getChildAt(1) as ViewGroup

        drawerLayout.fitsSystemWindows = false
        navView.fitsSystemWindows = false
    }
}
