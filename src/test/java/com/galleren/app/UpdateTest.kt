package com.galleren.app

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galleren.app.utils.UrlManager
import mockwebserver3.Dispatcher
import mockwebserver3.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val answers = mutableMapOf("/api/get-vslist.php" to """{"success": true, "data": {"total": 0, "versions": []}, "message": "ok"}""")
    private val server = serve(answers)

    private fun update(code: Int, force: Boolean = false, netdisk: String? = null, apk: String = "/app.apk") {
        val netdiskJson = netdisk?.let { "\"$it\"" }
        answers["/update/api.php"] = """{"version_code": $code, "version_name": "1.$code", "changelog": "新内容",
            "download_url": "${server.url(apk)}", "netdisk_url": $netdiskJson, "force_update": $force}"""
    }

    private fun launch(): MainActivity {
        UrlManager.saveBaseUrl(RuntimeEnvironment.getApplication(), server.url("/").toString())
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun doubleTapTitle(main: MainActivity) {
        val title = main.findViewById<TextView>(R.id.tvToolbarTitle)
        title.performClick()
        title.performClick()
        assertTrue(ShadowToast.showedToast("检查更新..."))
    }

    /** Waits for the dialog with that title. */
    private fun dialog(title: String): AlertDialog {
        fun latest() = ShadowDialog.getLatestDialog() as? AlertDialog
        waitFor { latest()?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == title }
        return latest()!!
    }

    private fun AlertDialog.shows(which: Int) = getButton(which).visibility == View.VISIBLE

    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun checkIsSilentOnStartAndAnswersADoubleTap() {
        update(1)
        val main = launch()
        waitFor { server.requestCount >= 2 }
        assertNull(ShadowToast.getLatestToast())
        assertNull(ShadowDialog.getLatestDialog())

        doubleTapTitle(main)
        waitFor { ShadowToast.showedToast("当前已是最新版本") }

        answers.remove("/update/api.php")
        doubleTapTitle(main)
        waitFor { ShadowToast.showedToast("检查更新失败") }
    }

    @Test
    fun newerVersionShowsItsDialog() {
        update(2, netdisk = "https://pan.example/app")
        UrlManager.saveBaseUrl(RuntimeEnvironment.getApplication(), server.url("/").toString())
        // The update check is answered only once the screen is gone.
        val answer = server.dispatcher
        val held = CountDownLatch(1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer.dispatch(request).also { held.await() }
        }
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        held.countDown()
        server.dispatcher = answer
        runCatching { waitFor(2000) { ShadowDialog.getLatestDialog() != null } }
        assertNull(ShadowDialog.getLatestDialog())

        val main = launch()
        val optional = dialog("发现新版本: 1.2")
        assertEquals("新内容", optional.findViewById<TextView>(android.R.id.message)!!.text)
        assertTrue(optional.shows(DialogInterface.BUTTON_NEGATIVE) && shadowOf(optional).isCancelable)
        optional.press(DialogInterface.BUTTON_NEUTRAL)
        assertEquals("https://pan.example/app", shadowOf(main).nextStartedActivity.dataString)

        update(3, force = true)
        launch()
        val forced = dialog("发现新版本: 1.3")
        assertFalse(forced.shows(DialogInterface.BUTTON_NEGATIVE) || forced.shows(DialogInterface.BUTTON_NEUTRAL))
        assertFalse(shadowOf(forced).isCancelable)
    }

    @Test
    fun updateDownloadsWithProgressAndHandsTheFileToTheInstaller() {
        update(2)
        answers["/app.apk"] = "x".repeat(100_000)
        val main = launch()
        dialog("发现新版本: 1.2").press(DialogInterface.BUTTON_POSITIVE)
        val progress = dialog("下载中...")
        waitFor { !progress.isShowing }
        val layout = progress.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ViewGroup
        assertEquals(100, (layout.getChildAt(0) as ProgressBar).progress)

        val install = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.galleren.app.fileprovider/updates/update.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        update(2, apk = "/missing.apk")
        launch()
        dialog("发现新版本: 1.2").press(DialogInterface.BUTTON_POSITIVE)
        val failing = dialog("下载中...")
        waitFor { !failing.isShowing }
        assertEquals("更新失败: HTTP 404", ShadowToast.getTextOfLatestToast())
    }
}
