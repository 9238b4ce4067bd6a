package com.evmedor.sacred.screen

import com.evmedor.sacred.testing.launch
import com.evmedor.sacred.testing.visibleTexts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IntroductoryActivityTest {
    @Test
    fun showsItsScreen() {
        val screen = launch(IntroductoryActivity::class.java)
        assertEquals(listOf("Welcome"), visibleTexts(screen.findViewById(android.R.id.content)))
    }
}
