/*
 * Drives one real start-up from the launcher activity and reports where it lands. It makes no
 * assertions: it passes if nothing throws, and its output is the printed screen name, the texts
 * and the screenshot.
 */
package com.evmedor.sacred

import com.evmedor.sacred.screen.SplashActivity
import com.evmedor.sacred.testing.ServerRule
import com.evmedor.sacred.testing.launch
import com.evmedor.sacred.testing.passTime
import com.evmedor.sacred.testing.screenshot
import com.evmedor.sacred.testing.startedFrom
import com.evmedor.sacred.testing.visibleTexts
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): runs the app as a phone would — the Application from the manifest, then the
 * launcher SplashActivity — against the replacement server, waits past the splash delay, prints
 * the screen it reaches and its texts, and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val server = ServerRule()

    @Test
    fun start() {
        val splash = launch(SplashActivity::class.java)
        // 1500 ms moves the clock past the splash delay, so the splash can start its next screen.
        passTime(1500)
        // If the splash started nothing, its own screen is the one reported.
        val screen = startedFrom(splash) ?: splash
        // Another 500 ms lets the reached screen settle before it is read.
        passTime(500)
        println("Reached: ${screen.javaClass.simpleName}")
        println("Shows: " + visibleTexts(screen.window.decorView).joinToString(" | "))
        screenshot(screen, File("target/start.png"))
        println("Screenshot: target/start.png")
    }
}
