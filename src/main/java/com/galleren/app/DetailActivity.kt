package com.galleren.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.google.android.material.appbar.MaterialToolbar
import com.galleren.app.model.DownloadLink
import com.galleren.app.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DetailActivity : AppCompatActivity() {
    lateinit var progressBar: ProgressBar
    lateinit var layoutButtons: LinearLayout
    var downloadLinks: List<DownloadLink> = emptyList()
    private lateinit var btnFastDownload: Button
    private lateinit var btnMoreDownloads: Button
    private lateinit var btnSpeedDownloadAd: Button
    private lateinit var btnWebPage: Button
    private lateinit var cardUpdateIntro: CardView
    private lateinit var btnSupportAd: Button
    private var mTTAdNative: TTAdNative? = null
    private var mRewardVideoAd: TTRewardVideoAd? = null
    var isAdLoaded = false

    companion object {
        const val EXTRA_VERSION = "extra_version"
        const val EXTRA_DATE = "extra_date"
        const val EXTRA_SIZE = "extra_size"
        const val EXTRA_IS_BETA = "extra_is_beta"
        const val EXTRA_ID = "extra_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_detail)

        val baseView = findViewById<View>(R.id.main)
        ViewCompat.setOnApplyWindowInsetsListener(baseView) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the sides and bottom are padded here; the top inset goes to the app bar below
            // so its background runs under the status bar while the toolbar content sits below it.
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom)
            
            // 将顶部 padding 应用于 AppBarLayout
            findViewById<View>(R.id.appBarLayout).setPadding(0, systemBars.top, 0, 0)
            // Insets are returned unconsumed, so child views still receive them.
            insets
        }

        // Retrieve intent data
        val version = intent.getStringExtra(EXTRA_VERSION) ?: return
        val date = intent.getStringExtra(EXTRA_DATE) ?: ""
        val size = intent.getStringExtra(EXTRA_SIZE) ?: ""
        val isBeta = intent.getBooleanExtra(EXTRA_IS_BETA, false)
        val id = intent.getStringExtra(EXTRA_ID)

        // This point is reached only when EXTRA_VERSION is present; otherwise onCreate returns
        // after setContentView, with no toolbar, no click listeners and no fetch.
        setupToolbar(version)
        setupViews(version, date, size, isBeta, id)
        
        // Fetch links immediately
        fetchDownloadLinks(version)
    }

    private fun setupToolbar(version: String) {
        val toolbar = findViewById<MaterialToolbar>(R.id.topAppBar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Version $version"
    }

    private fun setupViews(version: String, date: String, size: String, isBeta: Boolean, id: String?) {
        // Basic Info
        findViewById<TextView>(R.id.tvVersionTitle).text = version
        findViewById<TextView>(R.id.tvReleaseDate).text = date
        findViewById<TextView>(R.id.tvFileSize).text = size
        findViewById<TextView>(R.id.tvBetaTag).visibility = if (isBeta) View.VISIBLE else View.GONE

        // Views
        progressBar = findViewById(R.id.progressBar)
        layoutButtons = findViewById(R.id.layoutButtons)
        btnSpeedDownloadAd = findViewById(R.id.btnSpeedDownloadAd)
        btnFastDownload = findViewById(R.id.btnFastDownload)
        btnMoreDownloads = findViewById(R.id.btnMoreDownloads)
        btnWebPage = findViewById(R.id.btnWebPage)
        cardUpdateIntro = findViewById(R.id.cardUpdateIntro)
        btnSupportAd = findViewById(R.id.btnSupportAd)

        // This must be set before loadRewardAd(), which makes no request while mTTAdNative is
        // null.
        mTTAdNative = TTAdSdk.getAdManager().createAdNative(this)
        loadRewardAd()

        val activity = this

        btnSupportAd.setOnClickListener {
            // Both checks are needed because the no-argument onRewardVideoCached() sets isAdLoaded
            // without setting mRewardVideoAd.
            if (mRewardVideoAd != null && isAdLoaded) {
                mRewardVideoAd?.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
                    // A new listener is built on every click, so this starts false for each
                    // showing. It is set by a completed video or a valid reward and read when the
                    // ad closes.
                    var watched = false

                    override fun onAdShow() {}

                    override fun onAdVideoBarClick() {}

                    override fun onAdClose() {
                        // The shown ad is dropped before the next load, so a later click cannot
                        // show it again.
                        mRewardVideoAd = null
                        isAdLoaded = false
                        loadRewardAd() // 关闭后预加载下一个
                        if (watched) {
                            Toast.makeText(activity, "感谢您的支持！", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(activity, "广告貌似没有看完哦", Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onVideoComplete() {
                        watched = true
                    }

                    override fun onVideoError() {}

                    override fun onRewardVerify(
                        rewardVerify: Boolean,
                        rewardAmount: Int,
                        rewardName: String,
                        code: Int,
                        msg: String
                    ) {}

                    override fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?) {
                        if (isRewardValid) {
                            watched = true
                        }
                    }

                    override fun onSkippedVideo() {}
                })
                mRewardVideoAd?.showRewardVideoAd(activity)
            } else {
                Toast.makeText(activity, "广告正在准备中，请稍后再试", Toast.LENGTH_SHORT).show()
                // If an ad object exists but is not flagged loaded, no new request is made here.
                if (mRewardVideoAd == null) {
                    loadRewardAd()
                }
            }
        }

        // The speed download button is always hidden
        btnSpeedDownloadAd.visibility = View.GONE
        btnSpeedDownloadAd.setOnClickListener { requestFastDownloadUrl() }

        cardUpdateIntro.setOnClickListener {
            AlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage("是否使用外部浏览器打开 Minecraft Wiki 查看更新内容？")
                .setPositiveButton("打开") { _, _ ->
                    val url = "https://zh.minecraft.wiki/w/基岩版$version"
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    activity.startActivity(intent)
                }
                .setNegativeButton("取消", null)
                .show()
        }

        btnWebPage.setOnClickListener {
            val url = if (!id.isNullOrEmpty()) "http://downloads.example/info/$id" else "http://downloads.example/"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            activity.startActivity(intent)
        }

        // 1. 快速下载

        btnFastDownload.setOnClickListener {
            // Look for "夸克", fall back to "123", else fetch the v7a links
            val kuakeLink = downloadLinks.find { it.name.contains("夸克", true) }
            // The order is a "夸克" link, then a "123" link, then a remote v7a lookup. Matching
            // ignores case.
            if (kuakeLink != null) {
                openLink(kuakeLink)
                return@setOnClickListener
            }

            val pan123Link = downloadLinks.find { it.name.contains("123", true) }
            if (pan123Link != null) {
                openLink(pan123Link)
                return@setOnClickListener
            }

            // If not loaded, fetch specific arch
            Toast.makeText(activity, "正在尝试获取兼容版(v7a)链接...", Toast.LENGTH_SHORT).show()
            
            // This is reached whenever downloadLinks has no match, including while the initial
            // fetch is unfinished or after it has failed.
            lifecycleScope.launch {
                try {
                    val response = withContext(Dispatchers.IO) {
                        // The v7a result is never stored in downloadLinks, so each click that
                        // reaches here fetches again.
                        RetrofitClient.instance.getDownloadLink(version, "v7a")
                    }

                    // The isNotEmpty check keeps list.first() below from throwing.
                    if (response.success && response.data != null && response.data.downloads.isNotEmpty()) {
                        val list = response.data.downloads
                        val k = list.find { it.name.contains("夸克", true) }
                        val p = list.find { it.name.contains("123", true) }
                        openLink(k ?: p ?: list.first())
                    } else {
                        Toast.makeText(activity, "未找到可用下载链接", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(activity, "获取链接失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // 2. 更多下载线路
        btnMoreDownloads.setOnClickListener {
            showDownloadDialog()
        }
    }

    private fun fetchDownloadLinks(version: String) {
        // The request runs on IO; every view change switches to Main. The progress bar is hidden
        // on success, failure and exception alike.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.instance.getDownloadLink(version)
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    if (response.success && response.data != null) {
                        // A successful response with an empty list still shows the buttons. Clicks
                        // before this line see the initial empty list.
                        downloadLinks = response.data.downloads
                        layoutButtons.visibility = View.VISIBLE
                    } else {
                        Toast.makeText(this@DetailActivity, "Failed to load links: ${response.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@DetailActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun showDownloadDialog() {
        // A name containing both "夸克" and "123" lands in both groups and is listed twice.
        val kuake = downloadLinks.filter { it.name.contains("夸克", true) }
        val pan123 = downloadLinks.filter { it.name.contains("123", true) }
        // The shuffle runs on every dialog open, so the order of the other links changes between
        // openings.
        val others = downloadLinks.filter { !it.name.contains("夸克", true) && !it.name.contains("123", true) }.shuffled()
        
        // Order: Kuake -> 123pan -> Others (Shuffled)
        val sortedLinks = kuake + pan123 + others

        // The password only appears in the label; the URL is opened unchanged. Example: name "A",
        // password "x1" gives "A (密码: x1)".
        val items = sortedLinks.map { 
            if (!it.password.isNullOrEmpty()) "${it.name} (密码: ${it.password})" else it.name 
        }.toTypedArray()

        // The index `which` points into sortedLinks, which is built in the same order as items.
        AlertDialog.Builder(this)
            .setTitle("选择下载方式")
            .setItems(items) { _, which ->
                val link = sortedLinks[which]
                openLink(link)
            }
            .show()
    }

    fun openLink(link: DownloadLink) {
        try {
            // Uri.parse does not validate the URL. startActivity throws when no app handles it,
            // and that case ends in the toast.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link.url))
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "无法打开链接", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun loadRewardAd() {
        val adSlot = AdSlot.Builder()
            .setCodeId("YOUR_REWARD_AD_CODE_ID") // 激励视频广告位ID
            .setExpressViewAcceptedSize(1080f, 1920f)
            .setRewardName("奖励") // 奖励的名称
            .setRewardAmount(1)  // 奖励的数量
            .setUserID("user123")// 用户id
            .setOrientation(1) // 期望视频的播放方向
            .build()

        mTTAdNative?.loadRewardVideoAd(adSlot, object : TTAdNative.RewardVideoAdListener {
            override fun onError(code: Int, message: String) {
                // An error only clears the flag; a previously loaded mRewardVideoAd is kept.
                isAdLoaded = false
                Log.e("DetailActivity", "RewardVideoAd error $code, $message")
            }

            // This overload carries no ad, so it only marks loading as done.
            override fun onRewardVideoCached() {
                isAdLoaded = true
            }

            override fun onRewardVideoAdLoad(ad: TTRewardVideoAd) {
                mRewardVideoAd = ad
                isAdLoaded = true
            }

            // This overload and onRewardVideoAdLoad both store the ad, so whichever callback fires
            // leaves it set.
            override fun onRewardVideoCached(ad: TTRewardVideoAd) {
                mRewardVideoAd = ad
                isAdLoaded = true
            }
        })
    }

    private fun requestFastDownloadUrl() {
        Toast.makeText(this, "正在获取极速下载链接...", Toast.LENGTH_SHORT).show()
        // ANDROID_ID can be null; the fixed fallback is then sent instead.
        val deviceId = android.provider.Settings.Secure.getString(contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: "unknown_device"
        
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    RetrofitClient.instance.getFastDownloadUrl(deviceId)
                }
                // A null or empty url is treated the same as a failed request.
                if (!response.url.isNullOrEmpty()) {
                    AlertDialog.Builder(this@DetailActivity)
                        .setTitle("极速下载")
                        .setMessage("此链接有免登录下载流量包，无需登录/付费下载，如果需要请立即退出重进")
                        .setPositiveButton("立即下载") { _, _ ->
                            try {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(response.url))
                                startActivity(intent)
                            } catch (e: Exception) {
                                Toast.makeText(this@DetailActivity, "无法打开下载链接", Toast.LENGTH_SHORT).show()
                            }
                        }
                        .setNegativeButton("取消", null)
                        .show()
                } else {
                    Toast.makeText(this@DetailActivity, "获取极速下载链接失败", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Log.e("DetailActivity", "Fast download failed", e)
                Toast.makeText(this@DetailActivity, "网络错误，请稍后再试", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
