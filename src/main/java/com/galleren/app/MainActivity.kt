/*
 * Shows a searchable, filterable list of versions fetched through the view model, keeps a side
 * index bar and a back-to-top button in step with the list's scroll position, and checks a server
 * for newer builds of this app. At startup, initNetwork picks a base URL, either saved or freshly
 * detected, sets it on RetrofitClient, then triggers the version fetch and a silent update check.
 * setupObservers collects the versions flow and calls applyFilters, which combines the stored
 * search query and segment choice before pushing the result into the adapter. The adapter's group
 * callback then refreshes the side bar. The adapter must exist before setupObservers and
 * checkInstalledVersion run, because both write to it.
 */
package com.galleren.app

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SearchView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.galleren.app.model.UpdateInfo
import com.galleren.app.model.VersionInfo
import com.galleren.app.network.RetrofitClient
import com.galleren.app.ui.SideIndexBar
import com.galleren.app.ui.VersionAdapter
import com.galleren.app.utils.UpdateHelper
import com.galleren.app.utils.UrlManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private val TAG = "MainActivity"
    /**
     * Scoped to the activity by viewModels(), so the view model and its data outlive a recreation
     * such as a theme switch, and the list is re-collected afterwards.
     */
    private val viewModel: MainViewModel by viewModels()

    /**
     * Assigned in onCreate before any observer or installed-version check touches it; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var adapter: VersionAdapter
    private lateinit var layoutManager: LinearLayoutManager

    // 滤镜类型
    enum class FilterType { ALL, RELEASE, BETA }
    /**
     * Filter state read by every applyFilters run; the segment listener changes it and the list is
     * then re-filtered.
     */
    private var currentFilterType = FilterType.ALL
    /**
     * A null query and an empty query both mean no text filtering in applyFilters.
     */
    private var currentSearchQuery: String? = null

    // 🔧 [配置区域]
    private val UPDATE_API_PATH = "update/api.php"

    // 双击逻辑变量
    private var lastTitleClickTime: Long = 0
    /**
     * Window in milliseconds for the title double tap.
     */
    private val DOUBLE_CLICK_TIME_DELTA: Long = 300

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 1. 启用边缘到边缘（沉浸式）
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        // 重建（如切换深色模式）时使用淡入淡出过渡
        if (savedInstanceState != null) {
            // Runs only when the activity is rebuilt from saved state, for example after
            // toggleTheme switches night mode.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }

        // 2. 设置 Insets 处理 (状态栏边距)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            // 根布局避让左右和底部系统栏
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom)

            // 给 AppBarLayout 添加顶部内边距 (状态栏高度)
            findViewById<View>(R.id.appBarLayout).setPadding(0, systemBars.top, 0, 0)

            // Insets are returned unconsumed so child views can still react to them.
            insets
        }

        // 3. 初始化工具栏
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.topAppBar))
        // 隐藏系统自带的标题，我们使用自定义 TextView
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // 4. 自定义标题双击检测
        val tvTitle = findViewById<TextView>(R.id.tvToolbarTitle)
        tvTitle.setOnClickListener {
            val clickTime = System.currentTimeMillis()
            // lastTitleClickTime starts at 0, so a first tap never qualifies. Taps at 1000 ms and
            // 1200 ms differ by 200 and trigger a check; taps at 1000 ms and 1400 ms differ by 400
            // and do not.
            if (clickTime - lastTitleClickTime < DOUBLE_CLICK_TIME_DELTA) {
                Toast.makeText(this, "检查更新...", Toast.LENGTH_SHORT).show()
                // true marks a manual check, so up-to-date and failure toasts are shown, unlike
                // the silent startup checks.
                checkAppUpdate(true)
            }
            lastTitleClickTime = clickTime
        }

        // 5. 打开网站
        findViewById<Button>(R.id.btnOpenWeb).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://downloads.example/")))
        }

        // 6. 初始化 RecyclerView
        val rv = findViewById<RecyclerView>(R.id.recyclerView)
        layoutManager = LinearLayoutManager(this)
        rv.layoutManager = layoutManager

        // 初始化适配器
        adapter = VersionAdapter { version -> openDetail(version) }
        // Row taps reach openDetail through the adapter's click lambda.
        rv.adapter = adapter

        // 7. 连接侧边栏与适配器
        val sideIndexBar = findViewById<SideIndexBar>(R.id.sideIndexBar)

        // [核心逻辑 1] 当列表数据改变 (过滤/刷新) 时，更新侧边栏索引
        adapter.onGroupListChanged = { groups ->
            sideIndexBar.setIndexes(groups)

            // 数据刷新后，同步一次侧边栏选中状态
            if (groups.isNotEmpty()) {
                // 获取当前最上方可见位置
                val firstVisible = layoutManager.findFirstVisibleItemPosition()
                // NO_POSITION is returned when no row is laid out yet; the bar then falls back to
                // its first index.
                if (firstVisible != RecyclerView.NO_POSITION) {
                    val group = adapter.getGroupForPosition(firstVisible)
                    // Two-step mapping: adapter position to group, then group to the bar's own
                    // index.
                    sideIndexBar.setCurrentSelection(sideIndexBar.getIndexForGroup(group))
                } else {
                    sideIndexBar.setCurrentSelection(0)
                }
            }
        }

        // [核心逻辑 2] 侧边栏拖动 -> 列表滚动
        sideIndexBar.setOnIndexChangedListener { group, _ ->
            val pos = adapter.getPositionForGroup(group)
            // Offset 0 places the group's first row flush with the top of the list.
            layoutManager.scrollToPositionWithOffset(pos, 0)
        }

        // 返回顶部按钮逻辑
        val fabBackToTop = findViewById<FloatingActionButton>(R.id.btnBackToTop)
        // 点击按钮 -> 滚动到顶部
        fabBackToTop.setOnClickListener {
            layoutManager.scrollToPositionWithOffset(0, 0)
        }

        // [核心逻辑 3] 列表滚动 -> 侧边栏联动
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // 获取最上方可见的 Item 位置
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

                // Before anything is laid out, nothing is synced.
                if (firstVisibleItemPosition != RecyclerView.NO_POSITION) {
                    // 1. 联动侧边栏索引
                    val currentGroup = adapter.getGroupForPosition(firstVisibleItemPosition)
                    val currentIndex = sideIndexBar.getIndexForGroup(currentGroup)
                    // Keeps the bar's highlight on the group of the topmost visible row while
                    // scrolling.
                    sideIndexBar.setCurrentSelection(currentIndex)

                    // 2. 联动返回顶部按钮显示
                    // 滚动超过第 5 项时显示按钮，否则隐藏
                    if (firstVisibleItemPosition > 5) { // 稍微宽限一点范围
                        // The visibility checks skip show or hide calls when the button is already
                        // in the target state, because this runs on every scroll event.
                        if (fabBackToTop.visibility != View.VISIBLE) {
                            fabBackToTop.show()
                        }
                    } else {
                        if (fabBackToTop.visibility == View.VISIBLE) {
                            fabBackToTop.hide()
                        }
                    }
                }
            }
        })

        // 6. MD3 分段按钮筛选
        val toggleGroup = findViewById<MaterialButtonToggleGroup>(R.id.toggleGroup)
        toggleGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) {
                // Any id other than the release and beta buttons maps to ALL.
                currentFilterType = when (checkedId) {
                    R.id.btnFilterRelease -> FilterType.RELEASE
                    R.id.btnFilterBeta -> FilterType.BETA
                    else -> FilterType.ALL
                }
                applyFilters() // 重新应用筛选
            }
        }

        // 7. FAB
        val fab = findViewById<ExtendedFloatingActionButton>(R.id.fab)
        fab.setOnClickListener {
            launchMinecraft()
        }
        // After 3 seconds the extended button collapses to its icon; isDestroyed guards the case
        // where the activity was torn down first, e.g. by a quick theme toggle.
        fab.postDelayed({
            if (!isDestroyed) fab.shrink()
        }, 3000)

        // 8. 观察数据
        setupObservers()
        // Marks in the adapter which version of the named external package is installed, if any.
        checkInstalledVersion()

        // 9. 启动网络初始化
        initNetwork()
    }

    /**
     * With a saved URL, it fetches right away. Otherwise it detects the best URL, saves it so
     * later launches skip detection, and then fetches. If detection fails, neither the version
     * fetch nor the update check runs.
     */
    private fun initNetwork() {
        // lifecycleScope cancels this work when the activity is destroyed.
        lifecycleScope.launch {
            val savedUrl = UrlManager.getSavedBaseUrl(this@MainActivity)
            if (savedUrl != null) {
                RetrofitClient.setBaseUrl(savedUrl)
                viewModel.fetchVersions()
                // 启动后台更新检查
                checkAppUpdate(false)
            } else {
                Toast.makeText(this@MainActivity, "正在检测最佳线路...", Toast.LENGTH_SHORT).show()
                val bestUrl = UrlManager.detectBestUrl()
                if (bestUrl != null) {
                    UrlManager.saveBaseUrl(this@MainActivity, bestUrl)
                    RetrofitClient.setBaseUrl(bestUrl)
                    viewModel.fetchVersions()
                    checkAppUpdate(false)
                    Toast.makeText(this@MainActivity, "已切换至最佳线路", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@MainActivity, "服务异常，无法连接服务器", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun checkInstalledVersion() {
        try {
            // Throws NameNotFoundException when the package is absent, which leaves
            // installedVersion null.
            val packageInfo = packageManager.getPackageInfo("com.mojang.minecraftpe", 0)
            adapter.installedVersion = packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            adapter.installedVersion = null
        }
    }

    private fun setupObservers() {
        lifecycleScope.launch {
            // Empty emissions are ignored, so the adapter keeps its previous rows. scrollToTop is
            // false so that refreshed data keeps the user's scroll position.
            viewModel.versions.collect { list ->
                if (list.isNotEmpty()) {
                    applyFilters(scrollToTop = false)
                }
            }
        }
        lifecycleScope.launch {
            // A null value means there is no error to report.
            viewModel.error.collect { err ->
                if (err != null) Toast.makeText(this@MainActivity, "错误: $err", Toast.LENGTH_SHORT).show()
            }
        }
        // 刷新成功回调 (处理 Toast)
        lifecycleScope.launch {
            viewModel.refreshSuccess.collect { success ->
                if (success) {
                    Toast.makeText(this@MainActivity, "刷新成功", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // === 搜索逻辑 ===
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.top_app_bar, menu)
        val searchItem = menu.findItem(R.id.action_search)
        // Assumes the menu item's action view is a SearchView; any other type makes the cast
        // throw.
        val searchView = searchItem.actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Filtering already happens on each keystroke, so submit is left to SearchView's
            // default handling.
            override fun onQueryTextSubmit(query: String?): Boolean = false
            override fun onQueryTextChange(newText: String?): Boolean {
                // A cleared or null query becomes "", which removes text filtering.
                filterList(newText ?: "")
                return true
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_refresh -> {
                // Bypasses any cached data; the success toast comes through the refreshSuccess
                // flow.
                viewModel.fetchVersions(forceRefresh = true)
                true
            }
            R.id.action_theme -> {
                toggleTheme()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun filterList(query: String) {
        currentSearchQuery = query
        applyFilters()
    }

    /**
     * Starts from the full list every time, so filters never stack on earlier results. Example:
     * with 1.20.0 as a release and 1.20.10 as a beta, the query "1.20.1" plus BETA keeps only
     * 1.20.10, because "1.20.0" does not contain the query. The scroll runs in the adapter's
     * completion callback, so it targets the new rows.
     */
    private fun applyFilters(scrollToTop: Boolean = true) {
        // 1. 获取原始全量数据
        var filteredList = viewModel.versions.value

        // 2. 应用搜索过滤
        val query = currentSearchQuery
        // Case-insensitive substring match on the version string.
        if (!query.isNullOrEmpty()) {
            filteredList = filteredList.filter {
                it.version.contains(query, ignoreCase = true)
            }
        }

        // 3. 应用分段按钮过滤
        filteredList = when (currentFilterType) {
            // beta is the only flag that separates the RELEASE and BETA segments; ALL passes the
            // list through unchanged.
            FilterType.RELEASE -> filteredList.filter { !it.beta }
            FilterType.BETA -> filteredList.filter { it.beta }
            FilterType.ALL -> filteredList
        }

        // 4. 更新数据；筛选改变时滚动到顶部（数据刷新时保持位置）
        adapter.updateData(filteredList) {
            // 列表更新完成后滚动到顶部
            if (scrollToTop) layoutManager.scrollToPositionWithOffset(0, 0)
        }
    }

    /**
     * Passes individual fields as extras under DetailActivity's keys rather than the object
     * itself.
     */
    private fun openDetail(version: VersionInfo) {
        val intent = Intent(this, DetailActivity::class.java)
        intent.putExtra(DetailActivity.EXTRA_VERSION, version.version)
        intent.putExtra(DetailActivity.EXTRA_DATE, version.date)
        intent.putExtra(DetailActivity.EXTRA_SIZE, version.size)
        intent.putExtra(DetailActivity.EXTRA_IS_BETA, version.beta)
        intent.putExtra(DetailActivity.EXTRA_ID, version.id)
        startActivity(intent)
    }

    private fun toggleTheme() {
        // Any mode other than MODE_NIGHT_YES, including follow-system, switches to dark, so a
        // first toggle from the default always goes dark. setDefaultNightMode recreates running
        // activities.
        val mode = if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            AppCompatDelegate.MODE_NIGHT_NO
        } else {
            AppCompatDelegate.MODE_NIGHT_YES
        }
        AppCompatDelegate.setDefaultNightMode(mode)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun launchMinecraft() {
        // Null when the package is not installed or has no launchable activity.
        val intent = packageManager.getLaunchIntentForPackage("com.mojang.minecraftpe")
        if (intent != null) startActivity(intent)
        else Toast.makeText(this, "未发现《我的世界》", Toast.LENGTH_SHORT).show()
    }

    private fun checkAppUpdate(manualCheck: Boolean = false) {
        // Network and package-manager calls run on IO; each UI action hops back to Main through
        // withContext.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 这里调用的是 RetrofitClient 的 checkUpdate
                val updateInfo = RetrofitClient.instance.checkUpdate(UPDATE_API_PATH)
                val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // API 28 and later expose longVersionCode; older releases only have
                    // versionCode.
                    packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
                } else {
                    packageManager.getPackageInfo(packageName, 0).versionCode
                }

                // Only a strictly greater server code counts as an update. Example: server 12
                // against installed 11 shows the dialog, while 12 against 12 counts as current.
                if (updateInfo.versionCode > currentVersionCode) {
                    withContext(Dispatchers.Main) { showUpdateDialog(updateInfo) }
                } else if (manualCheck) {
                    withContext(Dispatchers.Main) { Toast.makeText(this@MainActivity, "当前已是最新版本", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                // 仅在手动检测时提示用户，错误始终写入日志
                if (manualCheck) withContext(Dispatchers.Main) { Toast.makeText(this@MainActivity, "检查更新失败", Toast.LENGTH_SHORT).show() }
                Log.e(TAG, "Update check failed", e)
            }
        }
    }

    /**
     * A forced update makes the dialog non-cancelable and drops the "later" button, leaving the
     * update button and, when available, the cloud-drive button.
     */
    fun showUpdateDialog(info: UpdateInfo) {
        val builder = AlertDialog.Builder(this)
            .setTitle("发现新版本: ${info.versionName}")
            .setMessage(info.changelog)
            .setPositiveButton("立即更新") { _, _ -> startAppUpdate(info.downloadUrl) }
            .setCancelable(!info.forceUpdate)

        // The cloud-drive button appears only when the server supplies a non-empty netdiskUrl.
        if (!info.netdiskUrl.isNullOrEmpty()) {
            builder.setNeutralButton("网盘下载") { _, _ -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.netdiskUrl))) }
        }
        if (!info.forceUpdate) {
            builder.setNegativeButton("以后再说", null)
        }
        builder.show()
    }

    private fun startAppUpdate(url: String) {
        // Padding values are raw pixels, not dp.
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(50, 40, 50, 10) }
        // Progress ranges from 0 to 100, so the progress callback is expected to report percent.
        val progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { isIndeterminate = false; max = 100 }
        layout.addView(progressBar)
        // The dialog is non-cancelable, so it closes only through the completion or failure
        // lambdas below.
        val dialog = AlertDialog.Builder(this).setTitle("下载中...").setView(layout).setCancelable(false).create()
        dialog.show()

        lifecycleScope.launch {
            // The lambdas are, in order, progress, completion and failure; both completion and
            // failure dismiss the dialog, and failure also shows the message.
            UpdateHelper.downloadAndInstall(this@MainActivity, url,
                { progress -> progressBar.progress = progress },
                { dialog.dismiss() },
                { msg -> dialog.dismiss(); Toast.makeText(this@MainActivity, "更新失败: $msg", Toast.LENGTH_SHORT).show() }
            )
        }
    }
}
