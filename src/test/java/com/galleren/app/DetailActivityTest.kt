package com.galleren.app

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galleren.app.model.ApiResponse
import com.galleren.app.model.DownloadData
import com.galleren.app.model.DownloadLink
import com.galleren.app.network.RetrofitClient
import com.galleren.app.ui.DownloadLinkAdapter
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val answers = mutableMapOf<String, String>()
    private val server = serve(answers).also { RetrofitClient.setBaseUrl(it.url("/").toString()) }

    private fun links(type: String, vararg links: DownloadLink, success: Boolean = true) {
        answers["/api/get-download.php?version=1.21.50&type=$type"] =
            Gson().toJson(ApiResponse(success, DownloadData("1.21.50", type, links.toList()), "没有 $type"))
    }

    private fun open(id: String? = "2150", loaded: Boolean = true): DetailActivity {
        val intent = Intent(app, DetailActivity::class.java)
            .putExtra(DetailActivity.EXTRA_VERSION, "1.21.50").putExtra(DetailActivity.EXTRA_DATE, "2024-12-03")
            .putExtra(DetailActivity.EXTRA_SIZE, "810 MB").putExtra(DetailActivity.EXTRA_IS_BETA, true)
            .putExtra(DetailActivity.EXTRA_ID, id)
        val detail = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
        if (loaded) waitFor { detail.progressBar.visibility == View.GONE }
        return detail
    }

    private fun click(detail: DetailActivity, id: Int) {
        detail.findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun opened(detail: DetailActivity): String? = shadowOf(detail).nextStartedActivity?.dataString

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @After
    fun tearDown() = server.close()

    @Test
    fun openingShowsTheExtrasAndLoadsTheLinks() {
        links("v8a", DownloadLink("蓝奏云", "https://pan.example/lz"))
        val detail = open()
        assertEquals("Version 1.21.50", detail.supportActionBar!!.title)
        assertEquals(
            listOf("1.21.50", "2024-12-03", "810 MB"),
            listOf(R.id.tvVersionTitle, R.id.tvReleaseDate, R.id.tvFileSize).map { detail.findViewById<TextView>(it).text }
        )
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.tvBetaTag).visibility)
        assertEquals(View.VISIBLE, detail.layoutButtons.visibility)
        assertEquals(listOf("蓝奏云"), detail.downloadLinks.map { it.name })

        links("v8a", success = false)
        val refused = open()
        waitFor { ShadowToast.showedToast("Failed to load links: 没有 v8a") }
        assertEquals(View.GONE, refused.layoutButtons.visibility)

        answers.clear()
        open()
        waitFor { ShadowToast.getTextOfLatestToast().startsWith("Error: HTTP 404") }
    }

    @Test
    fun fastDownloadPrefersQuarkThen123ThenTheV7aLinks() {
        links("v8a", DownloadLink("百度", "https://pan.example/bd"), DownloadLink("123云盘", "https://pan.example/123"),
            DownloadLink("夸克网盘", "https://pan.example/q"))
        val detail = open()
        click(detail, R.id.btnFastDownload)
        assertEquals("https://pan.example/q", opened(detail))
        detail.downloadLinks = detail.downloadLinks.filter { "夸克" !in it.name }
        click(detail, R.id.btnFastDownload)
        assertEquals("https://pan.example/123", opened(detail))

        detail.downloadLinks = emptyList()
        links("v7a", DownloadLink("百度 v7a", "https://pan.example/bd7"), DownloadLink("123 v7a", "https://pan.example/1237"))
        click(detail, R.id.btnFastDownload)
        waitFor { shadowOf(detail).peekNextStartedActivity() != null }
        assertEquals("https://pan.example/1237", opened(detail))

        links("v7a")
        click(detail, R.id.btnFastDownload)
        waitFor { ShadowToast.showedToast("未找到可用下载链接") }
    }

    @Test
    fun moreDownloadsListsQuarkThen123ThenTheOthers() {
        links("v8a", DownloadLink("蓝奏云", "https://pan.example/lz", "lz1"), DownloadLink("123云盘", "https://pan.example/123"),
            DownloadLink("百度", "https://pan.example/bd", ""), DownloadLink("夸克网盘", "https://pan.example/q", "q1"))
        val detail = open()
        click(detail, R.id.btnMoreDownloads)
        val list = dialog().listView
        val items = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        assertEquals(listOf("夸克网盘 (密码: q1)", "123云盘"), items.take(2))
        assertEquals(setOf("蓝奏云 (密码: lz1)", "百度"), items.drop(2).toSet())
        list.performItemClick(null, 1, 1)
        assertEquals("https://pan.example/123", opened(detail))

        shadowOf(app).checkActivities(true)
        detail.openLink(DownloadLink("坏链接", "nothing://here"))
        assertEquals("无法打开链接", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cardWebPageAndUpArrowOpenTheirTargets() {
        val detail = open(loaded = false)
        click(detail, R.id.cardUpdateIntro)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("https://zh.minecraft.wiki/w/基岩版1.21.50", opened(detail))

        click(detail, R.id.btnWebPage)
        assertEquals("http://downloads.example/info/2150", opened(detail))
        val withoutId = open(id = null, loaded = false)
        click(withoutId, R.id.btnWebPage)
        assertEquals("http://downloads.example/", opened(withoutId))

        assertTrue(detail.onOptionsItemSelected(RoboMenuItem(android.R.id.home)))
        assertTrue(detail.isFinishing)
    }

    @Test
    fun supportAdThanksOnceTheAdHasLoaded() {
        val detail = open(loaded = false)
        click(detail, R.id.btnSupportAd)
        assertEquals("广告正在准备中，请稍后再试", ShadowToast.getTextOfLatestToast())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        click(detail, R.id.btnSupportAd)
        assertEquals("感谢您的支持！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun speedDownloadOffersTheDeviceUrl() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev1")
        answers["/api/download?device_id=dev1"] = """{"url": "https://fast.example/dev1.apk"}"""
        val detail = open(loaded = false)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.btnSpeedDownloadAd).visibility)
        click(detail, R.id.btnSpeedDownloadAd)
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("https://fast.example/dev1.apk", opened(detail))

        answers["/api/download?device_id=dev1"] = """{"url": null}"""
        click(detail, R.id.btnSpeedDownloadAd)
        waitFor { ShadowToast.showedToast("获取极速下载链接失败") }
        answers.clear()
        click(detail, R.id.btnSpeedDownloadAd)
        waitFor { ShadowToast.showedToast("网络错误，请稍后再试") }
    }

    @Test
    fun downloadLinkAdapterShowsPasswordsAndReportsTheTap() {
        val tapped = mutableListOf<DownloadLink>()
        val links = listOf(DownloadLink("夸克网盘", "https://pan.example/q", "q1"), DownloadLink("百度", "https://pan.example/bd"))
        val adapter = DownloadLinkAdapter(links, tapped::add)
        val parent = open(loaded = false).let { RecyclerView(it).apply { layoutManager = LinearLayoutManager(it) } }
        val rows = links.indices.map { position ->
            adapter.createViewHolder(parent, 0).also { adapter.bindViewHolder(it, position) }.itemView
        }
        val password = rows.map { it.findViewById<TextView>(R.id.tvPassword) }
        assertEquals(listOf("夸克网盘", "百度"), rows.map { it.findViewById<TextView>(R.id.tvName).text })
        assertEquals("密码: q1" to View.VISIBLE, password[0].text to password[0].visibility)
        assertEquals(View.GONE, password[1].visibility)
        rows[1].performClick()
        assertEquals(links.subList(1, 2), tapped)
    }
}
