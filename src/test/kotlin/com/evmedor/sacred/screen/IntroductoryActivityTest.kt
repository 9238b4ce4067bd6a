/*
 * Launches the introductory screen under Robolectric and checks that the first child of its root
 * layout is an ImageView, reaching that layout as the first child of the content frame.
 */
package com.evmedor.sacred.screen

import android.view.ViewGroup
import android.widget.ImageView
import com.evmedor.sacred.testing.launch
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IntroductoryActivityTest {
    @Test
    fun showsItsScreen() {
        val screen = launch(IntroductoryActivity::class.java)
        val layout = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertTrue(layout.getChildAt(0) is ImageView)
    }
}
