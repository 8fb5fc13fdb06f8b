package com.galleren.app

import android.widget.TextView
import com.galleren.app.utils.UrlManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun splashShowsTheAdAndItsSkipOpensMain() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(RuntimeEnvironment.getApplication() is MyApplication)

        val skip = skipButton(splash)
        assertEquals("跳过", skip.text)
        skip.performClick()

        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)

        UrlManager.candidates = emptyList()
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals("版本库", main.findViewById<TextView>(R.id.tvToolbarTitle).text)
    }
}
