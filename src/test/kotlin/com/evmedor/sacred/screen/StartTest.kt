/*
 * Checks where the splash screen leads. With empty preferences its Login and Sign Up buttons
 * appear after 1.5 seconds of simulated time and open their screens. With a stored user id, token
 * and first name it finishes and starts home instead.
 */
package com.evmedor.sacred.screen

import android.view.View
import app.facebook.auth.AppPreferences
import com.evmedor.sacred.R
import com.evmedor.sacred.screen.membership.LoginActivity
import com.evmedor.sacred.screen.membership.RegisterActivity
import com.evmedor.sacred.testing.ServerRule
import com.evmedor.sacred.testing.launch
import com.evmedor.sacred.testing.passTime
import com.evmedor.sacred.testing.startedFrom
import com.evmedor.sacred.testing.visibleTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val server = ServerRule()

    @Test
    fun newUserSeesLoginAndSignUpAndEachOpensItsScreen() {
        val splash = launch(SplashActivity::class.java)
        // The button row stays hidden until the splash delay has passed.
        assertEquals(false, splash.findViewById<View>(R.id.llButtons).isShown)
        passTime(1500)
        assertTrue(visibleTexts(splash.window.decorView).containsAll(listOf("Login", "Sign Up")))
        splash.findViewById<View>(R.id.btnLogin).performClick()
        assertTrue(startedFrom(splash) is LoginActivity)
        splash.findViewById<View>(R.id.btnSignUp).performClick()
        assertTrue(startedFrom(splash) is RegisterActivity)
    }

    @Test
    fun signedInUserGoesStraightToHome() {
        // The three values are written before launch, so the splash already finds them when it
        // starts.
        AppPreferences(RuntimeEnvironment.getApplication()).apply {
            userId = "1"
            accessToken = "token"
            firstName = "Ruth"
        }
        val splash = launch(SplashActivity::class.java)
        passTime(1500)
        assertTrue(splash.isFinishing)
        assertTrue(startedFrom(splash) is HomeActivity)
    }
}
