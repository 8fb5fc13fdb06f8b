package com.galleren.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galleren.app.model.ApiResponse
import com.galleren.app.model.VersionInfo
import com.galleren.app.model.VersionListData
import com.galleren.app.ui.SideIndexBar
import com.galleren.app.utils.UrlManager
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val game = "com.mojang.minecraftpe"
    private val app = RuntimeEnvironment.getApplication()
    private val versions = listOf(
        VersionInfo("1.21.9", false, "d9", "s9"),
        VersionInfo("1.21.100.3", true, "d3", "s3"),
        VersionInfo("1.21.100", false, "d100", "s100"),
        VersionInfo("2.0.1", true, "d2", "s2", "2"),
        VersionInfo("0.15.10", false, "d0", "s0"),
    ) + (1..8).map { VersionInfo("1.19.$it", false, "d", "s") }
    private val answers = mutableMapOf("/api/get-vslist.php" to list(true, versions, "ok"))
    private val server = serve(answers)

    private fun list(success: Boolean, versions: List<VersionInfo>, message: String) =
        Gson().toJson(ApiResponse(success, VersionListData(versions.size, versions), message))

    private fun launch(saved: MockWebServer? = server): MainActivity {
        saved?.let { UrlManager.saveBaseUrl(app, it.url("/").toString()) }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun launchLoaded() = launch().also { main -> waitFor { main.adapter.itemCount > 0 } }

    private fun menu(main: MainActivity) = main.findViewById<MaterialToolbar>(R.id.topAppBar).menu

    private fun shown(main: MainActivity) = main.adapter.currentList.map { it.versionInfo.version }

    /** The adapter diffs off the main thread: waits for the list to settle on what is expected. */
    private fun assertShown(expected: List<String>, main: MainActivity) {
        runCatching { waitFor(2000) { shown(main) == expected } }
        assertEquals(expected, shown(main))
    }

    private fun list(main: MainActivity) = main.findViewById<RecyclerView>(R.id.recyclerView)

    private fun firstVisible(main: MainActivity): Int {
        ShadowLooper.idleMainLooper()
        return (list(main).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
    }

    private fun selectedIndex(bar: SideIndexBar) =
        SideIndexBar::class.java.getDeclaredField("selectedIndex").apply { isAccessible = true }.getInt(bar)

    @After
    fun tearDown() {
        server.close()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
    }

    @Test
    fun listIsGroupedSortedNewestFirstAndTagged() {
        val rows = shownRows(launchLoaded())
        assertEquals(
            listOf(
                "2.X | 2.0.1 | Beta | 最新Beta版 | d2 | s2",
                "1.21.X | 1.21.100.3 | Beta | d3 | s3",
                "1.21.100 | 最新正式版 | d100 | s100",
                "1.21.9 | d9 | s9",
                "1.19.X | 1.19.8 | d | s",
            ),
            rows.take(5)
        )
        assertEquals("0.15.X | 0.15.10 | d0 | s0", rows.last())
        assertEquals(listOf("1.19.7 | d | s"), rows.filter { it.startsWith("1.19.7") })
    }

    @Test
    fun startWithoutSavedUrlPicksTheCandidateThatAnswers() {
        val dead = MockWebServer().apply { start(); close() }.url("/").toString()
        val failing = serve(emptyMap())
        UrlManager.candidates = listOf(dead, failing.url("/").toString(), server.url("/").toString())
        val main = launch(saved = null)
        waitFor { main.adapter.itemCount > 0 }
        assertEquals(server.url("/").toString(), UrlManager.getSavedBaseUrl(app))
        assertTrue(ShadowToast.showedToast("已切换至最佳线路"))

        UrlManager.candidates = listOf(dead, failing.url("/").toString())
        app.getSharedPreferences("url_manager", 0).edit().clear().commit()
        launch(saved = null)
        waitFor { ShadowToast.showedToast("服务异常，无法连接服务器") }
        failing.close()
    }

    @Test
    fun installedGameIsTaggedAndLaunched() {
        val main = launchLoaded()
        main.findViewById<View>(R.id.fab).performClick()
        assertEquals("未发现《我的世界》", ShadowToast.getTextOfLatestToast())

        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = game; versionName = "1.21.9" })
        pm.addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(game),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = game; name = "$game.Main" } }
        )
        val withGame = launchLoaded()
        assertEquals(listOf("1.21.9 | 已安装 | d9 | s9"), shownRows(withGame).filter { "已安装" in it })
        withGame.findViewById<View>(R.id.fab).performClick()
        assertEquals(game, shadowOf(withGame).nextStartedActivity.component?.packageName)
    }

    @Test
    fun searchAndFilterCombine() {
        val main = launchLoaded()
        (menu(main).findItem(R.id.action_search).actionView as SearchView).setQuery("1.21.1", false)
        assertShown(listOf("1.21.100.3", "1.21.100"), main)

        val toggle = main.findViewById<MaterialButtonToggleGroup>(R.id.toggleGroup)
        toggle.check(R.id.btnFilterBeta)
        assertShown(listOf("1.21.100.3"), main)

        (menu(main).findItem(R.id.action_search).actionView as SearchView).setQuery("", false)
        toggle.check(R.id.btnFilterRelease)
        assertShown(listOf("1.21.100", "1.21.9") + (8 downTo 1).map { "1.19.$it" } + "0.15.10", main)

        answers["/api/get-vslist.php"] = list(true, versions.drop(1), "ok")
        main.onOptionsItemSelected(menu(main).findItem(R.id.action_refresh))
        waitFor { ShadowToast.showedToast("刷新成功") }
        assertShown(listOf("1.21.100") + (8 downTo 1).map { "1.19.$it" } + "0.15.10", main)
    }

    @Test
    fun sideIndexBarAndListFollowEachOther() {
        val main = launchLoaded()
        val bar = main.findViewById<SideIndexBar>(R.id.sideIndexBar)
        val groups = listOf("2.X", "1.21.X", "1.19.X", "0.15.X")
        assertEquals(groups.indices.toList(), groups.map { bar.getIndexForGroup(it) })

        // Rows of at most 60 px, centred in the bar.
        val row = minOf(60f, bar.height / 4f)
        val top = (bar.height - row * 4) / 2
        fun touch(action: Int, y: Float) =
            bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5f, y, 0))
        touch(MotionEvent.ACTION_DOWN, top + row * 2.5f)
        touch(MotionEvent.ACTION_UP, top + row * 2.5f)
        assertEquals(4, firstVisible(main))

        list(main).scrollToPosition(0)
        assertEquals(0, firstVisible(main))
        assertEquals(0, selectedIndex(bar))

        bar.layout(0, 0, bar.width, 100)
        touch(MotionEvent.ACTION_DOWN, 60f)
        assertEquals(2, selectedIndex(bar))
    }

    @Test
    fun backToTopShowsPastTheFifthRowAndScrollsUp() {
        val main = launchLoaded()
        val fab = main.findViewById<FloatingActionButton>(R.id.btnBackToTop)
        assertEquals(View.GONE, fab.visibility)
        list(main).scrollToPosition(12)
        assertTrue(firstVisible(main) > 5)
        assertEquals(View.VISIBLE, fab.visibility)

        fab.performClick()
        assertEquals(0, firstVisible(main))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(fab.visibility != View.VISIBLE)
    }

    @Test
    fun refreshReportsSuccessOrErrorAndKeepsTheList() {
        val main = launchLoaded()
        answers["/api/get-vslist.php"] = list(true, versions.take(2), "ok")
        main.onOptionsItemSelected(menu(main).findItem(R.id.action_refresh))
        waitFor { ShadowToast.showedToast("刷新成功") }
        assertShown(listOf("1.21.100.3", "1.21.9"), main)

        answers["/api/get-vslist.php"] = list(false, emptyList(), "维护中")
        main.onOptionsItemSelected(menu(main).findItem(R.id.action_refresh))
        waitFor { ShadowToast.showedToast("错误: 维护中") }
        assertEquals(2, main.adapter.itemCount)
    }

    @Test
    fun themeItemSwitchesNightMode() {
        val main = launchLoaded()
        main.onOptionsItemSelected(menu(main).findItem(R.id.action_theme))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        main.onOptionsItemSelected(menu(main).findItem(R.id.action_theme))
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun websiteButtonAndRowsOpenWhatTheyShow() {
        val main = launchLoaded()
        main.findViewById<View>(R.id.btnOpenWeb).performClick()
        val web = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "http://downloads.example/", web.action to web.dataString)

        val holder = list(main).findViewHolderForAdapterPosition(0)!!
        holder.itemView.performClick()
        holder.itemView.findViewById<View>(R.id.btnDownload).performClick()
        for (detail in listOf(shadowOf(main).nextStartedActivity, shadowOf(main).nextStartedActivity)) {
            assertEquals(DetailActivity::class.java.name, detail.component?.className)
            assertEquals(
                listOf("2.0.1", "d2", "s2", true, "2"),
                listOf("extra_version", "extra_date", "extra_size", "extra_is_beta", "extra_id").map { detail.extras!!.get(it) }
            )
        }
    }
}
