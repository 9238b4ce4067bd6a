/*
 * Shared screen-test helpers for Robolectric, all run on the test thread against the main looper.
 * They start activities, follow the intents those activities start, move looper time on, read the
 * visible text, and hand activity results back. shows combines visibleTexts with awaitMain so a
 * test can wait for a message to appear. startedFrom and answer both take intents out of
 * Robolectric's started-activity records, so later reads of those records see only what came
 * after.
 */
package com.evmedor.sacred.testing

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Starts an activity the way the system would, through to resumed and visible. */
fun <A : Activity> launch(type: Class<A>, intent: Intent? = null): A =
    Robolectric.buildActivity(type, intent).setup().get()

/** The activity that [from] asked the system to start last, started in its turn (null if none). */
fun startedFrom(from: Activity): Activity? {
    // An intent started from the application context is not recorded on the activity's shadow, so
    // the application's own records are checked as a fallback. Either read removes the intent it
    // returns.
    val intent = shadowOf(from).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    ?: return null
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    return launch(type, intent)
}

/** Lets [millis] of the main looper's time pass, running what falls due. */
fun passTime(millis: Long) {
    // Tasks due within the window run, and the looper's clock moves forward by the whole amount.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

/** The texts of the visible TextViews (buttons included) under [view], in layout order. */
fun visibleTexts(view: View): List<String> {
    // isShown also requires every ancestor to be visible, so a hidden parent hides its whole
    // subtree.
    if (!view.isShown) return emptyList()
    // Blank texts are left out, so empty labels never match.
    val own = (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
    // Each child is walked depth-first after the view's own text, which gives the order the views
    // appear in the layout.
    val children = (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { visibleTexts(g.getChildAt(it)) } }
    return listOfNotNull(own) + children.orEmpty()
}

/** Draws the activity's window into a PNG file. */
fun screenshot(activity: Activity, file: File) {
    val root = activity.window.decorView
    // The size is kept at least 1 by 1 because createBitmap throws on a zero width or height, as a
    // window that has not been laid out would give.
    val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    file.parentFile?.mkdirs()
    // PNG is lossless, so the quality argument of 100 has no effect.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}


/** Pulls a SwipeRefreshLayout down, as a finger would. */
fun pull(swipe: SwipeRefreshLayout) {
    // The private mListener field is read by reflection and onRefresh is called directly, so no
    // pull animation or refreshing flag is involved. This breaks if SwipeRefreshLayout renames the
    // field, and throws if no listener is set.
    val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

/** Measures and lays out [view] on a phone-sized area, so a list binds its rows. */
fun layOut(view: View) {
    // The width is fixed at 1080 and the height at 5000, both EXACTLY, so tall lists bind many
    // rows at once.
    view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, 1080, 5000)
}

/** Runs the main looper until a visible text of [a] reads [text]. */
fun shows(a: Activity, text: String) = awaitMain { visibleTexts(a.window.decorView).find { it == text } }

/** Hands the sign-in service's activity result back to the screen that asked for it. */
fun answer(a: Activity) {
    // startActivityForResult is recorded in both lists. The plain started intent is taken out here
    // as well, so later nextStartedActivity checks do not see the sign-in request. The result
    // handed back is always RESULT_OK with an empty intent.
    val asked = shadowOf(a).nextStartedActivityForResult
    shadowOf(a).nextStartedActivity
    shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent())
}
