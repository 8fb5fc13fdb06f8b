package com.galleren.app

import com.galleren.app.utils.UrlManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start as a phone does it, against the site's stand-in (stubs/api_server.py): the
 * launcher activity, its splash ad skipped, then the main screen's list printed. Not a test: the
 * normal run leaves it out; the README runs it by name.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = ProcessBuilder("python3", "stubs/api_server.py", "0").redirectErrorStream(true).start()
        try {
            val port = server.inputStream.bufferedReader().readLine().removePrefix("port ")
            UrlManager.saveBaseUrl(RuntimeEnvironment.getApplication(), "http://127.0.0.1:$port/")
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            skipButton(splash).performClick()
            val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
            waitFor { main.adapter.itemCount > 0 }
            shownRows(main).forEach(::println)
        } finally {
            server.destroy()
        }
    }
}
