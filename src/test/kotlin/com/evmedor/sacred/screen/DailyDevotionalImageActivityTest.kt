/*
 * Opens the devotional image screen with a title and an image URL served by the fake server. It
 * checks the title in the action bar, then waits until the image view holds a loaded bitmap.
 */
package com.evmedor.sacred.screen

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.TransitionDrawable
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.evmedor.sacred.R
import com.evmedor.sacred.testing.ServerRule
import com.evmedor.sacred.testing.awaitMain
import com.evmedor.sacred.testing.launch
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DailyDevotionalImageActivityTest {
    @get:Rule
    val rule = ServerRule()

    @Test
    fun showsTheImageItIsGivenUnderItsTitle() {
        // The media address is built from the server's base URL by swapping its api segment for
        // the image path.
        val url = rule.server.baseUrl.replace("/api/", "/media/devotional/big/devotional4.png")
        val screen = launch(DailyDevotionalImageActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), DailyDevotionalImageActivity::class.java)
                .putExtra("url", url).putExtra("title", "Light for the Path"))
        assertEquals("Light for the Path", (screen as AppCompatActivity).supportActionBar!!.title)
        val image = screen.findViewById<ImageView>(R.id.ivDevotionalImage)
        // The bitmap may be set directly or as layer 1, the target layer of a cross-fade
        // TransitionDrawable; either one ends the wait once it is non-null.
        awaitMain {
            val d = image.drawable
            (d as? BitmapDrawable) ?: ((d as? TransitionDrawable)?.getDrawable(1) as? BitmapDrawable)
        }
    }
}
