/*
 * Runs a full-screen TV menu display inside one activity. A login form posts the account and
 * password for a token and TV id, which are stored in shared preferences so later launches go
 * straight to the display. Display data is fetched on a worker thread, parsed with Gson, and drawn
 * as a GridLayout of Glide-loaded images, with a handler timer cycling through the pages. A
 * five-second heartbeat, a connectivity broadcast receiver and a load timeout all feed one failure
 * counter and one offline flag. Offline mode covers the grid with a PNG snapshot of the display,
 * saved thirty seconds after each successful load. Worker threads hand their results back through
 * runOnUiThread, so the flags and views are changed on the main looper.
 */
package com.example.tvdisplay

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

import java.io.File
import java.io.FileOutputStream

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * TV 菜品展示 · Android 客户端
 *
 * 架构说明：
 * ===========
 * 1. 登录页 - 输入账号密码，获取TV专属token
 * 2. 展示页 - 全屏展示菜品网格，支持多页自动切换
 * 3. 心跳机制 - 每5秒调用心跳接口，检测登录状态和后台刷新指令
 * 4. 断网恢复 - 自动检测网络状态，恢复后重新拉取数据
 * 5. 离线容错 - 显示上次保存的展示截图，联网后自动刷新
 */
class MainActivity : Activity() {

    /**
     * The URL properties are getters, so they are recomputed on every access; a tvdisplay.base_url
     * system property set at runtime therefore applies to the next request.
     */
    companion object {
        private const val TAG = "TVDisplay"

        // ============ API地址配置 ============
        // 系统属性 tvdisplay.base_url 可指向其他服务器（如本机的后端替身）
        private val BASE_URL get() = System.getProperty("tvdisplay.base_url") ?: "http://203.0.113.10/"

        /**
         * Each endpoint is BASE_URL with a relative path appended, so BASE_URL must end with a
         * slash. The heartbeat path sits outside the tv-api folder that the other two use.
         */
        private val API_URL get() = BASE_URL + "tv-api/get-display-data.php"
        private val LOGIN_API_URL get() = BASE_URL + "tv-api/tv-login.php"
        private val HEARTBEAT_URL get() = BASE_URL + "tv-heartbeat.php"

        /**
         * All timing constants are in milliseconds and are used with the main-looper handler.
         */
        private const val HEARTBEAT_INTERVAL = 5000L  // 心跳间隔 5秒
        private const val LOAD_TIMEOUT = 10000L        // 数据加载超时：10秒
        /**
         * Reaching this many consecutive failures, from heartbeats or from loads, switches to
         * offline mode. The network receiver and the load timeout set the counter straight to this
         * value, so a single event is enough for them.
         */
        private const val MAX_HEARTBEAT_FAILURES = 2   // 心跳最大连续失败次数（挂掉2次才算真正挂掉）
        /**
         * After a reconnect broadcast, the reload waits this long so that a flapping connection
         * produces one request instead of several.
         */
        private const val NETWORK_STABLE_DELAY = 2000L // 网络恢复后延迟重连时间
        /**
         * The snapshot lives in the app cache directory under this fixed name, and each save
         * replaces the previous file.
         */
        private const val CACHE_FILE_NAME = "display_cache.png"  // 缓存文件名
        /**
         * Each successful load restarts this countdown, so only the last load in any 30-second
         * window leads to a snapshot.
         */
        private const val SCREENSHOT_DELAY = 30000L    // 截屏延迟：30秒
    }
    
    /**
     * One lazily created client is shared by the login, load and heartbeat worker threads.
     */
    private val okHttpClient: OkHttpClient by lazy { OkHttpClient() }

    private val gson = Gson()
    /**
     * Every timer in the activity posts to this main-looper handler: autoplay, heartbeat, load
     * timeout, screenshot and the startup delay. Their runnables therefore touch views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds tv_token and tv_id. onCreate skips the login page only when both are present and the
     * id is positive.
     */
    private val prefs by lazy { getSharedPreferences("tv_prefs", MODE_PRIVATE) }

    // ============ 数据模型 ============
    data class ApiResponse(
        @SerializedName("code") val code: Int,
        @SerializedName("msg") val msg: String,
        @SerializedName("data") val data: DisplayData?
    )

    /**
     * pages holds one list per page, with the items in visual order. totalPages drives the
     * carousel and the indicator dots separately from pages.size.
     */
    data class DisplayData(
        @SerializedName("tv") val tv: TvInfo,
        @SerializedName("template") val template: TemplateInfo,
        @SerializedName("pages") val pages: List<List<MenuItem>>,
        @SerializedName("total_pages") val totalPages: Int
    )

    /**
     * The token and id from the login response are what get persisted and then sent with every
     * load and heartbeat.
     */
    data class TvInfo(
        @SerializedName("id") val id: Int,
        @SerializedName("name") val name: String,
        @SerializedName("token") val token: String
    )

    /**
     * switchInterval is in seconds and is converted to milliseconds in updateDisplay. mergeCells
     * is itself a JSON array string, parsed on every page switch by parseMergeCells.
     */
    data class TemplateInfo(
        @SerializedName("name") val name: String,
        @SerializedName("cols") val cols: Int,
        @SerializedName("rows") val rows: Int,
        @SerializedName("switch_interval") val switchInterval: Int,
        @SerializedName("show_price") val showPrice: Int,
        @SerializedName("show_name") val showName: Int,
        @SerializedName("bg_color") val bgColor: String,
        @SerializedName("padding") val padding: Int,
        @SerializedName("border_radius") val borderRadius: Int,
        @SerializedName("merge_cells") val mergeCells: String?
    )

    /**
     * When imageUrl is empty, createCellView shows the placeholder instead of starting a Glide
     * load.
     */
    data class MenuItem(
        @SerializedName("id") val id: Int,
        @SerializedName("dish_name") val dishName: String,
        @SerializedName("dish_price") val dishPrice: String,
        @SerializedName("unit") val unit: String,
        @SerializedName("image_url") val imageUrl: String
    )

    /**
     * row and col are the zero-based top-left cell of a merged block. rowspan and colspan count
     * how many cells the block covers, including that top-left cell.
     */
    data class MergeCell(
        @SerializedName("row") val row: Int,
        @SerializedName("col") val col: Int,
        @SerializedName("rowspan") val rowspan: Int,
        @SerializedName("colspan") val colspan: Int
    )

    // ============ 视图组件 ============
    private lateinit var loginContainer: LinearLayout
    private lateinit var etAccount: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: TextView
    private lateinit var tvLoginError: TextView

    /**
     * displayContainer is the view captureFullScreen draws into the snapshot. cacheImageView is
     * the overlay that showCachedImage shows in place of gridContainer.
     */
    private lateinit var displayContainer: LinearLayout
    private lateinit var gridContainer: GridLayout
    private lateinit var pageIndicator: LinearLayout
    private lateinit var offlineBadge: TextView
    private lateinit var loadingView: ProgressBar
    private lateinit var cacheImageView: ImageView  // 缓存图片视图（全屏）

    // ============ 状态变量 ============
    private var tvToken: String = ""          // 当前TV的token
    /**
     * A tvId of 0 together with an empty token means no one is logged in. The network receiver
     * ignores broadcasts while tvToken is empty, and the heartbeat leaves out tv_id when it is 0.
     */
    private var tvId: Int = 0
    /**
     * currentPage is the index most recently passed to showPage, and autoplay advances from it.
     */
    private var pages: List<List<MenuItem>> = emptyList()  // 所有页面
    private var currentPage = 0
    private var totalPages = 0
    /**
     * Stays at the 5000 ms default until a template arrives. updateDisplay then sets it to the
     * template's seconds times 1000.
     */
    private var switchInterval = 5000L

    /**
     * These template values are overwritten by each updateDisplay. showPage reads templateCols and
     * templateRows to lay out the grid.
     */
    private var templateCols = 3
    private var templateRows = 3
    private var templateBgColor = "#000000"
    private var templatePadding = 0

    // 状态标志
    private var isNetworkRecovering = false      // 是否正在网络恢复中
    /**
     * One counter shared by heartbeat failures and load failures. Any successful heartbeat
     * response, a successful load, a login or a reconnect broadcast resets it to 0.
     */
    private var heartbeatFailCount = 0          // 心跳连续失败次数
    /**
     * While this is true, the heartbeat stops pinging and tries a full reload on each tick, the
     * screenshot is skipped and the load timeout does nothing.
     */
    private var isOfflineMode = false           // 是否处于离线模式
    private var isDataLoaded = false            // 数据是否成功加载过
    private var isFirstLoad = true              // 首次加载标志
    /**
     * Prevents captureFullScreen from starting a second capture while one is still running.
     */
    private var isScreenshotting = false        // 是否正在截屏中（防重复）

    // 当前页面的合并单元格信息（用于渲染）
    private var currentMergeCellsJson: String? = null

    // 定时任务
    private var autoPlayRunnable: Runnable? = null
    /**
     * The reference is kept so that stopHeartbeat can remove the pending post. Without it a
     * restart would leave two heartbeat loops running.
     */
    private var heartbeatRunnable: Runnable? = null
    /**
     * Kept so that onDestroy can unregister the same receiver instance that was registered.
     */
    private var networkReceiver: BroadcastReceiver? = null

    // 截屏定时任务
    private val screenshotRunnable = Runnable {
        // Capture is skipped while offline, so the saved snapshot is only replaced while live data
        // is being shown.
        if (!isOfflineMode) {
            val bitmap = captureFullScreen()
            if (bitmap != null) {
                saveCacheBitmap(bitmap)
            }
        } else {
            Log.d(TAG, "[截屏] 离线模式，跳过截屏")
        }
    }

    /**
     * A saved token starts the display at once, with the cached snapshot and the heartbeat, and
     * the first load follows 500 ms later. Without a saved token the login page is shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A kiosk-style display: there is no status bar, and the screen is kept from sleeping
        // while the activity is visible.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)

        // Views must be bound before the receiver is registered, because the receiver's callback
        // can reach showOfflineMode, which touches offlineBadge and the other views.
        initViews()
        registerNetworkReceiver()

        // 检查存储权限
        if (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        }

        // 检查是否有缓存的token
        val cachedToken = prefs.getString("tv_token", "") ?: ""
        val cachedTvId = prefs.getInt("tv_id", 0)

        // Both values are needed to build load and heartbeat requests. A token with an id of 0
        // falls through to the login page.
        if (cachedToken.isNotEmpty() && cachedTvId > 0) {
            tvToken = cachedToken
            tvId = cachedTvId
            // 有缓存token，先显示展示页面和缓存图片
            showDisplayPage()
            // 尝试显示缓存的截图
            val hasCache = showCachedImage()
            // startHeartbeat posts its first tick immediately, so the network check and offline
            // handling begin before the delayed load below.
            startHeartbeat()
            // 延迟500毫秒再尝试加载数据
            handler.postDelayed({
                // If the network is up, the cached snapshot stays visible until loadDisplayData
                // succeeds and hides it.
                if (isNetworkAvailable()) {
                    Log.d(TAG, "[启动] 网络可用，尝试加载数据")
                    loadDisplayData()
                } else {
                    Log.w(TAG, "[启动] 网络不可用，进入离线模式")
                    // The offline state is set by hand here instead of through showOfflineMode.
                    // This avoids decoding the snapshot a second time when it is already on
                    // screen.
                    isOfflineMode = true
                    offlineBadge.visibility = View.VISIBLE
                    if (!hasCache) {
                        showCachedImage()
                    }
                    Log.d(TAG, "[启动] 离线模式已激活")
                }
            }, 500)
        } else {
            showLoginPage()
        }
    }

    private fun initViews() {
        loginContainer = findViewById(R.id.loginContainer)
        etAccount = findViewById(R.id.etAccount)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)
        tvLoginError = findViewById(R.id.tvLoginError)

        displayContainer = findViewById(R.id.displayContainer)
        gridContainer = findViewById(R.id.gridContainer)
        pageIndicator = findViewById(R.id.pageIndicator)
        offlineBadge = findViewById(R.id.offlineBadge)
        loadingView = findViewById(R.id.loadingView)
        cacheImageView = findViewById(R.id.cacheImageView)

        // The button click and the keyboard's Done action both lead to the same doLogin.
        btnLogin.setOnClickListener { doLogin() }

        etPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                doLogin()
                true
            } else false
        }

        // Explicit focus links give a TV remote's D-pad a fixed path: account, then password, then
        // the button, and back up.
        etAccount.nextFocusDownId = R.id.etPassword
        etPassword.nextFocusDownId = R.id.btnLogin
        etPassword.nextFocusUpId = R.id.etAccount
        btnLogin.nextFocusUpId = R.id.etPassword

        // The button has no touch or hover feedback on a remote, so focus is shown by switching to
        // a lighter background colour.
        btnLogin.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                btnLogin.setBackgroundColor(Color.parseColor("#ff6b81"))
            } else {
                btnLogin.setBackgroundColor(Color.parseColor("#e94560"))
            }
        }
    }

    /**
     * Any exception during registration is only logged. The app keeps running and relies on the
     * heartbeat's own network check.
     */
    private fun registerNetworkReceiver() {
        try {
            networkReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // 未登录（登录页）时不处理网络变化
                    if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION && tvToken.isNotEmpty()) {
                        // Connectivity is re-read from ConnectivityManager instead of from the
                        // intent extras.
                        val isConnected = isNetworkAvailable()
                        Log.d(TAG, "[网络监听] 网络状态变化: isConnected=$isConnected")

                        if (isConnected) {
                            // A reconnect clears earlier failures, so the next load or heartbeat
                            // starts from a count of 0.
                            heartbeatFailCount = 0

                            // Works as a debounce. For example, broadcasts arriving at 0 s, 0.5 s
                            // and 1 s produce a single loadDisplayData call at 2 s, because the
                            // flag is only cleared when that delayed call runs.
                            if (!isNetworkRecovering) {
                                isNetworkRecovering = true
                                handler.postDelayed({
                                    isNetworkRecovering = false
                                    Log.d(TAG, "[网络监听] 准备加载数据, isOfflineMode=$isOfflineMode")
                                    loadDisplayData()
                                }, NETWORK_STABLE_DELAY)
                            }
                        } else {
                            Log.w(TAG, "[网络监听] 网络已断开")
                            // A disconnect counts as reaching the threshold right away, so a
                            // following load failure keeps the display offline without waiting for
                            // more failures.
                            heartbeatFailCount = MAX_HEARTBEAT_FAILURES
                            showOfflineMode()
                        }
                    }
                }
            }

            val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            registerReceiver(networkReceiver, filter)

            Log.d(TAG, "[网络监听] 注册成功")
        } catch (e: Exception) {
            Log.e(TAG, "[网络监听] 注册失败", e)
        }
    }

    /**
     * The field is set to null even if unregistering fails, so a later call does nothing.
     */
    private fun unregisterNetworkReceiver() {
        try {
            networkReceiver?.let {
                unregisterReceiver(it)
                Log.d(TAG, "[网络监听] 注销成功")
            }
        } catch (e: Exception) {
            Log.e(TAG, "[网络监听] 注销失败", e)
        }
        networkReceiver = null
    }

    /**
     * Hides every display-side view, including the snapshot and the offline badge, and puts focus
     * on the account field for the remote.
     */
    private fun showLoginPage() {
        loginContainer.visibility = View.VISIBLE
        displayContainer.visibility = View.GONE
        cacheImageView.visibility = View.GONE
        loadingView.visibility = View.GONE
        offlineBadge.visibility = View.GONE
        etAccount.requestFocus()
    }

    /**
     * Leaves cacheImageView and offlineBadge as they were. Callers decide separately whether the
     * snapshot or the live grid is shown.
     */
    private fun showDisplayPage() {
        loginContainer.visibility = View.GONE
        displayContainer.visibility = View.VISIBLE
        loadingView.visibility = View.GONE
    }

    // ============ 截屏功能 ============
    /**
     * 将展示区域绘制为截图
     * @return 截图后的Bitmap，失败返回null
     */
    private fun captureFullScreen(): Bitmap? {
        // Returns null when a capture is already in progress. Each early return below also clears
        // the flag, so the guard never stays set.
        if (isScreenshotting) {
            Log.d(TAG, "[截屏] 正在截屏中，跳过")
            return null
        }
        isScreenshotting = true
        return try {
            val view = displayContainer
            // A view that has not been laid out yet has a zero size, and Bitmap.createBitmap
            // throws for a zero width or height.
            if (view.width == 0 || view.height == 0) {
                Log.e(TAG, "[截屏] 视图尺寸为0")
                isScreenshotting = false
                return null
            }

            // 创建与视图相同大小的Bitmap
            val bitmap = Bitmap.createBitmap(
                view.width,
                view.height,
                Bitmap.Config.ARGB_8888
            )

            // 创建Canvas并绘制视图
            val canvas = Canvas(bitmap)
            // The black fill means areas the view leaves transparent come out black in the PNG,
            // not transparent.
            canvas.drawColor(Color.BLACK)  // 先填充黑色背景
            // Draws the whole container, including the grid cells and the page dots, at its
            // current on-screen size.
            view.draw(canvas)  // 绘制View内容

            Log.d(TAG, "[截屏] 截图成功，尺寸: ${bitmap.width}x${bitmap.height}")
            isScreenshotting = false
            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "[截屏] 失败", e)
            isScreenshotting = false
            null
        }
    }

    /**
     * 显示缓存图片（全屏覆盖）
     */
    private fun showCachedImage(): Boolean {
        // Returns true only when the snapshot was decoded and is now covering the grid. Every
        // other path shows the live grid and returns false.
        val cacheFile = File(cacheDir, CACHE_FILE_NAME)
        if (cacheFile.exists()) {
            try {
                val bitmap = BitmapFactory.decodeFile(cacheFile.absolutePath)
                // decodeFile returns null for a file it cannot decode, and that case falls through
                // to showing the grid.
                if (bitmap != null) {
                    cacheImageView.visibility = View.VISIBLE
                    cacheImageView.setImageBitmap(bitmap)
                    // 隐藏网格，让缓存图片覆盖
                    gridContainer.visibility = View.GONE
                    Log.d(TAG, "[缓存] 显示缓存截图，尺寸: ${bitmap.width}x${bitmap.height}")
                    return true
                }
            } catch (e: Exception) {
                Log.e(TAG, "[缓存] 加载缓存失败", e)
            }
        } else {
            Log.d(TAG, "[缓存] 缓存文件不存在")
        }
        // 没有缓存，显示正常内容
        cacheImageView.visibility = View.GONE
        // With no usable snapshot, the grid stays visible even when it is still empty.
        gridContainer.visibility = View.VISIBLE
        return false
    }

    /**
     * 隐藏缓存图片，显示正常内容
     */
    private fun hideCachedImage() {
        // Shows the grid and hides the snapshot, the reverse of a successful showCachedImage.
        cacheImageView.visibility = View.GONE
        gridContainer.visibility = View.VISIBLE
    }

    /**
     * 保存截图到缓存文件
     */
    private fun saveCacheBitmap(bitmap: Bitmap) {
        // The old file is removed before writing. The quality argument is ignored for the lossless
        // PNG format.
        try {
            val cacheFile = File(cacheDir, CACHE_FILE_NAME)
            if (cacheFile.exists()) {
                cacheFile.delete()
            }
            val fos = FileOutputStream(cacheFile)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.flush()
            fos.close()
            Log.d(TAG, "[缓存] 截图保存成功，尺寸: ${bitmap.width}x${bitmap.height}")
        } catch (e: Exception) {
            Log.e(TAG, "[缓存] 保存截图失败", e)
        }
    }

    /**
     * 开始截屏任务（30秒后执行）
     */
    private fun captureAndCache() {
        // Removing the pending capture first restarts the countdown. For example, loads at 0 s and
        // 20 s give one capture at 50 s, not two.
        handler.removeCallbacks(screenshotRunnable)
        // 30秒后执行截屏
        handler.postDelayed(screenshotRunnable, SCREENSHOT_DELAY)
    }

    // ============ 登录逻辑 ============
    private fun doLogin() {
        // Both values are trimmed, so input made only of spaces counts as empty and shows the
        // prompt without sending a request.
        val account = etAccount.text.toString().trim()
        val password = etPassword.text.toString().trim()

        if (account.isEmpty() || password.isEmpty()) {
            tvLoginError.text = "请输入账号和密码"
            tvLoginError.visibility = View.VISIBLE
            return
        }

        tvLoginError.visibility = View.GONE
        // Disabling the button stops a second request while one is running. Both the success and
        // the error paths turn it back on.
        btnLogin.isEnabled = false
        btnLogin.text = "登录中..."

        // The blocking OkHttp execute call runs on a worker thread; only the UI updates go back to
        // the main thread.
        Thread {
            try {
                val request = Request.Builder()
                    .url(LOGIN_API_URL)
                    .post(FormBody.Builder()
                        .add("account", account)
                        .add("password", password)
                        .build())
                    .build()

                val response = okHttpClient.newCall(request).execute()
                val body = response.body?.string()
                // 响应中含token，只记录长度
                Log.d(TAG, "登录响应长度: ${body?.length}")

                // Gson returns null for a null body, which the safe calls below handle. A body
                // that is not JSON throws and ends up in the catch as a network error.
                val apiResponse = gson.fromJson(body, ApiResponse::class.java)

                runOnUiThread {
                    btnLogin.isEnabled = true
                    btnLogin.text = "登 录"

                    // Success requires both code 200 and a data object. Any other answer shows the
                    // server's msg, or a fallback text when the response is null.
                    if (apiResponse?.code == 200 && apiResponse.data != null) {
                        tvToken = apiResponse.data.tv.token
                        tvId = apiResponse.data.tv.id

                        // Persisting the values is what lets onCreate skip the login page on the
                        // next launch.
                        prefs.edit()
                            .putString("tv_token", tvToken)
                            .putInt("tv_id", tvId)
                            .apply()

                        // 重置状态
                        heartbeatFailCount = 0
                        // Clears any offline state left over from an earlier session before the
                        // new data is shown.
                        isOfflineMode = false
                        isDataLoaded = true

                        // updateDisplay must run before startAutoPlay, because the autoplay loop
                        // reads totalPages and switchInterval from the template it sets.
                        showDisplayPage()
                        hideCachedImage()  // 缓存截图曾隐藏网格（如启动时显示缓存后登录失效），登录成功后恢复显示
                        updateDisplay(apiResponse.data)
                        startAutoPlay()
                        startHeartbeat()
                        captureAndCache()  // 开始截屏定时任务
                    } else {
                        val msg = apiResponse?.msg ?: "登录失败"
                        tvLoginError.text = msg
                        tvLoginError.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "登录异常", e)
                runOnUiThread {
                    btnLogin.isEnabled = true
                    btnLogin.text = "登 录"
                    tvLoginError.text = "网络错误，请检查网络"
                    tvLoginError.visibility = View.VISIBLE
                }
            }
        }.start()
    }

    // ============ 数据加载 ============
    /**
     * 加载展示数据
     *
     * 离线模式下也会尝试加载，网络不可用时直接进入离线模式
     */
    private fun loadDisplayData() {
        // Reached from startup, reconnects, heartbeat ticks and refresh orders. Each call starts
        // its own worker thread and its own timeout.
        if (isOfflineMode) {
            Log.d(TAG, "[刷新] 当前离线模式，尝试恢复")
        }

        // Without a network no request is attempted and the display goes offline at once.
        if (!isNetworkAvailable()) {
            Log.w(TAG, "[刷新] 网络不可用，进入离线模式")
            showOfflineMode()
            return
        }

        Log.d(TAG, "[刷新] 开始加载数据，tv_id=$tvId")

        // ============ 加载超时机制 ============
        val timeoutRunnable = Runnable {
            // After 10 s with no response, the display goes offline unless it already is. A
            // response that arrives later still passes through the success path below.
            if (!isOfflineMode) {
                Log.w(TAG, "[刷新] 加载超时，进入离线模式")
                runOnUiThread {
                    heartbeatFailCount = MAX_HEARTBEAT_FAILURES
                    showOfflineMode()
                }
            }
        }

        handler.postDelayed(timeoutRunnable, LOAD_TIMEOUT)

        Thread {
            try {
                // The token is sent as a query parameter, and only the URL without it is logged.
                val urlBuilder = StringBuilder(API_URL)
                urlBuilder.append("?tv_id=$tvId")
                if (tvToken.isNotEmpty()) {
                    urlBuilder.append("&token=$tvToken")
                }
                val requestUrl = urlBuilder.toString()
                // 日志中不输出token
                Log.d(TAG, "[刷新] 请求URL: $API_URL?tv_id=$tvId")

                val request = Request.Builder()
                    .url(requestUrl)
                    .build()

                Log.d(TAG, "[刷新] 开始发起网络请求...")
                val response = okHttpClient.newCall(request).execute()
                val body = response.body?.string()
                Log.d(TAG, "[刷新] 收到响应，code=${response.code}")

                // Any HTTP response, whatever its status, cancels the timeout. Failures from here
                // on go through handleLoadFailure instead.
                handler.removeCallbacks(timeoutRunnable)

                // A non-200 HTTP status counts as one failure and leaves the current display
                // unchanged.
                if (response.code != 200) {
                    Log.e(TAG, "[刷新] HTTP错误: ${response.code}")
                    runOnUiThread { handleLoadFailure() }
                    return@Thread
                }

                val apiResponse = gson.fromJson(body, ApiResponse::class.java)

                runOnUiThread {
                    // On success, all failure state is cleared, the snapshot is hidden, and the
                    // grid, autoplay and heartbeat are rebuilt from the new data. The screenshot
                    // countdown restarts as well.
                    if (apiResponse?.code == 200 && apiResponse.data != null) {
                        Log.d(TAG, "[刷新] 数据加载成功")

                        heartbeatFailCount = 0
                        isOfflineMode = false
                        isDataLoaded = true
                        isFirstLoad = false

                        offlineBadge.visibility = View.GONE
                        hideCachedImage()  // 隐藏缓存图片，显示正常内容
                        updateDisplay(apiResponse.data)
                        startAutoPlay()
                        startHeartbeat()
                        captureAndCache()  // 开始截屏定时任务
                    } else {
                        Log.e(TAG, "[刷新] 数据加载失败 code=${apiResponse?.code}, msg=${apiResponse?.msg}")

                        // A 401 in the response body means the token is no longer accepted. Login
                        // data is cleared and the login page is shown. Other error codes count as
                        // one failure.
                        if (apiResponse?.code == 401) {
                            val msg = apiResponse.msg
                            Toast.makeText(this, msg ?: "登录已失效", Toast.LENGTH_LONG).show()
                            clearLoginData()
                            showLoginPage()
                        } else {
                            handleLoadFailure()
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "[刷新] 异常: ${e.javaClass.simpleName} - ${e.message}", e)
                // The timeout is cancelled here as well, so an exception does not also trigger the
                // timeout's offline switch later.
                handler.removeCallbacks(timeoutRunnable)
                runOnUiThread { handleLoadFailure() }
            }
        }.start()
    }

    /**
     * Increments the shared counter and goes offline once it reaches the threshold. With a
     * threshold of 2, the first failure only logs; the second shows the badge and the snapshot.
     */
    private fun handleLoadFailure() {
        heartbeatFailCount++
        Log.d(TAG, "[刷新] 失败计数: $heartbeatFailCount / $MAX_HEARTBEAT_FAILURES")

        if (heartbeatFailCount >= MAX_HEARTBEAT_FAILURES) {
            Log.w(TAG, "[刷新] 连续失败达到阈值，进入离线模式")
            showOfflineMode()
        }
    }

    /**
     * Clears the token and id both in memory and in preferences, so the receiver ignores
     * broadcasts and the next launch shows the login page. The carousel and heartbeat are stopped.
     */
    private fun clearLoginData() {
        tvToken = ""
        tvId = 0
        isOfflineMode = false
        isDataLoaded = false
        prefs.edit()
            .remove("tv_token")
            .remove("tv_id")
            .apply()
        stopAutoPlay()
        stopHeartbeat()
    }

    /**
     * 更新展示界面
     *
     * 1. 读取模板参数（行列数、切换间隔、背景色、间距、合并单元格）
     * 2. 设置背景色并重建网格
     * 3. 显示第一页
     * 4. 构建页码指示器
     */
    private fun updateDisplay(data: DisplayData) {
        Log.d(TAG, "[UI更新] 开始更新界面")

        val template = data.template
        templateCols = template.cols
        templateRows = template.rows
        // For example, a template switch_interval of 8 gives 8000 ms between pages.
        switchInterval = template.switchInterval * 1000L
        templateBgColor = template.bgColor
        templatePadding = template.padding
        totalPages = data.totalPages
        pages = data.pages
        currentMergeCellsJson = template.mergeCells

        // 设置背景色
        try {
            // Color.parseColor throws for a string it cannot parse, and the catch falls back to a
            // black background.
            displayContainer.setBackgroundColor(Color.parseColor(templateBgColor))
        } catch (e: Exception) {
            displayContainer.setBackgroundColor(Color.BLACK)
        }

        // 清空并重新构建网格
        gridContainer.removeAllViews()

        // 先重置为1行1列，再设置模板行列数
        gridContainer.columnCount = 1
        gridContainer.rowCount = 1
        // Each merge cell's start plus its span must fit within these counts. Otherwise GridLayout
        // rejects that cell's layout params when it is added in showPage.
        gridContainer.columnCount = templateCols
        gridContainer.rowCount = templateRows

        // 显示第一页
        showPage(0)

        // 构建页码指示器
        pageIndicator.removeAllViews()
        // A single page gets no dots, and the indicator is hidden.
        if (totalPages > 1) {
            for (i in 0 until totalPages) {
                val dot = View(this)
                val size = resources.getDimensionPixelSize(R.dimen.dot_size)
                val params = LinearLayout.LayoutParams(size, size)
                val margin = resources.getDimensionPixelSize(R.dimen.dot_margin)
                params.setMargins(margin, 0, margin, 0)
                dot.layoutParams = params
                // Dot 0 starts active; showPage then re-marks the dot for the page actually shown.
                dot.setBackgroundResource(if (i == 0) R.drawable.dot_active else R.drawable.dot_inactive)
                pageIndicator.addView(dot)
            }
            pageIndicator.visibility = View.VISIBLE
        } else {
            pageIndicator.visibility = View.GONE
        }
    }

    /**
     * 解析合并单元格JSON
     */
    private fun parseMergeCells(json: String?): List<MergeCell> {
        // A null, empty or "[]" string gives no merges without calling Gson. A parse error, or a
        // JSON null that makes the !! throw, is caught and also gives no merges, so the grid is
        // drawn without merging.
        if (json.isNullOrEmpty() || json == "[]") return emptyList()
        return try {
            gson.fromJson<List<MergeCell>>(json, object : TypeToken<List<MergeCell>>() {}.type)!!
        } catch (e: Exception) {
            Log.e(TAG, "[合并] 解析失败", e)
            emptyList()
        }
    }

    /**
     * 显示指定页
     *
     * ============================================================
     * 合并单元格渲染逻辑
     * ============================================================
     * 核心算法：
     *   1. 遍历所有位置（row * cols + col），标记被合并覆盖的格子
     *   2. 跳过被覆盖的格子
     *   3. 合并起始位置按 rowspan/colspan 展开
     *   4. 图片按"可见位置"顺序分配（非全局索引）
     */
    private fun showPage(pageIndex: Int) {
        // An index outside pages is ignored, which leaves the grid and currentPage unchanged.
        if (pages.isEmpty() || pageIndex >= pages.size) return

        // The grid is rebuilt from scratch on every page switch.
        gridContainer.removeAllViews()

        val pageItems = pages[pageIndex]
        // The merge layout comes from the template and is the same for every page; it is parsed
        // again on each call.
        val mergeCells = parseMergeCells(currentMergeCellsJson)

        Log.d(TAG, "[合并] mergeCells=$mergeCells")

        // 第一步：收集所有被合并覆盖的格子（起始位置除外）
        val coveredSet = mutableSetOf<Int>()
        // Example with 3 columns and a merge at row 0, col 1, rowspan 2, colspan 2: keys 2, 4 and
        // 5 are marked as covered. The start key 1 is not marked, so it still gets a cell.
        for (cell in mergeCells) {
            for (r in cell.row until cell.row + cell.rowspan) {
                for (c in cell.col until cell.col + cell.colspan) {
                    if (r == cell.row && c == cell.col) continue // 跳过起始位置
                    coveredSet.add(r * templateCols + c)
                }
            }
        }
        Log.d(TAG, "[合并] 被覆盖的格子: $coveredSet")

        // 第二步：按模板顺序遍历所有位置（row 从小到大，col 从小到大）
        // 只处理可见格子（非被覆盖位置），按图片在模板中的视觉顺序分配
        // 关键：orderedIdx 对应图片在页面数据中的顺序，不是全局位置索引
        val visiblePositions = mutableListOf<Pair<Int, Int>>() // (row, col) 可见格子的视觉位置
        // Positions are collected row by row, left to right. Each covered key is left out so that
        // no view is placed under a merged block.
        for (row in 0 until templateRows) {
            for (col in 0 until templateCols) {
                val posKey = row * templateCols + col
                if (posKey !in coveredSet) {
                    visiblePositions.add(Pair(row, col))
                }
            }
        }

        Log.d(TAG, "[合并] 实际显示格子数量: ${visiblePositions.size}, 图片数量: ${pageItems.size}")

        // 第三步：按视觉顺序遍历可见格子，逐个创建ImageView并放入GridLayout
        for (orderedIdx in visiblePositions.indices) {
            // Continuing the example, the visible keys are 0, 1, 3, 6, 7 and 8, so page item 2
            // goes to row 1, col 0. Items beyond the visible count are not shown, and cells
            // without an item show the placeholder.
            val (row, col) = visiblePositions[orderedIdx]

            // 查找该位置是否有合并配置
            val mergeCell = mergeCells.firstOrNull { it.row == row && it.col == col }

            // 按 orderedIdx 索引获取图片数据
            val item = if (orderedIdx < pageItems.size) pageItems[orderedIdx] else null

            Log.d(TAG, "[合并] 位置 $orderedIdx: row=$row, col=$col, isMerge=${mergeCell != null}")

            // 创建图片视图
            val cellView = createCellView(item)

            // 配置 GridLayout 布局参数
            val params = GridLayout.LayoutParams()
            // A zero size with a weight of 1 on both specs makes GridLayout split the free space
            // equally, so each cell is sized by the grid and not by its image.
            params.width = 0
            params.height = 0
            // The template padding is applied as a margin on every side, so the gap between two
            // neighbouring cells is twice the padding.
            params.setMargins(templatePadding, templatePadding, templatePadding, templatePadding)

            if (mergeCell != null) {
                // 合并格子：使用 rowSpan 和 colSpan 占据多行多列
                params.rowSpec = GridLayout.spec(row, mergeCell.rowspan, 1f)
                params.columnSpec = GridLayout.spec(col, mergeCell.colspan, 1f)
                Log.d(TAG, "[合并] 设置合并参数 row=$row, col=$col, rowspan=${mergeCell.rowspan}, colspan=${mergeCell.colspan}")
            } else {
                // 普通格子：单行单列
                params.rowSpec = GridLayout.spec(row, 1, 1f)
                params.columnSpec = GridLayout.spec(col, 1, 1f)
            }

            // The GridLayout params passed here replace the LinearLayout params that
            // createCellView set on the view.
            gridContainer.addView(cellView, params)
        }

        // 更新页码指示器
        for (i in 0 until pageIndicator.childCount) {
            // When there is only one page the indicator has no children and this loop does
            // nothing.
            val dot = pageIndicator.getChildAt(i)
            dot.setBackgroundResource(
                if (i == pageIndex) R.drawable.dot_active else R.drawable.dot_inactive
            )
        }

        // Set last, so currentPage only changes after the page has been drawn.
        currentPage = pageIndex
    }

    /**
     * 创建单个格子视图
     *
     * 图片使用 CENTER_CROP 裁剪填充整个格子，无图片时显示占位图
     */
    private fun createCellView(item: MenuItem?): View {
        // Returns a new ImageView for each cell, so nothing is reused between page switches.
        val iv = ImageView(this)
        iv.scaleType = ImageView.ScaleType.CENTER_CROP
        iv.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        if (item != null && item.imageUrl.isNotEmpty()) {
            Log.d(TAG, "加载图片: ${item.imageUrl}")
            // Glide.with(this) ties the load to the activity's lifecycle. The placeholder shows
            // while loading and again if the load fails.
            Glide.with(this)
                .load(item.imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)  // 缓存所有图片（包括非全分辨率）
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(iv)
        } else {
            iv.setImageResource(R.drawable.placeholder)
        }

        return iv
    }

    /**
     * 开始自动播放（多页轮播）
     *
     * 递归 postDelayed 实现循环播放，每隔 switchInterval 毫秒切换下一页
     */
    private fun startAutoPlay() {
        // Stopping first guarantees a single carousel loop, since this is called after every
        // successful load. With 0 or 1 pages no loop is started.
        stopAutoPlay()
        if (totalPages <= 1) return

        autoPlayRunnable = object : Runnable {
            override fun run() {
                // Wraps around. For example, with 3 pages, page 2 is followed by page 0.
                val next = (currentPage + 1) % totalPages
                showPage(next)
                handler.postDelayed(this, switchInterval)
            }
        }
        // The first switch happens one interval after start, because showPage(0) has already been
        // drawn by updateDisplay.
        handler.postDelayed(autoPlayRunnable!!, switchInterval)
    }

    private fun stopAutoPlay() {
        // Removing the stored runnable cancels the next scheduled page switch; the field is then
        // cleared.
        autoPlayRunnable?.let { handler.removeCallbacks(it) }
        autoPlayRunnable = null
    }

    // ============ 心跳机制 ============
    private fun startHeartbeat() {
        // Restarts from a clean state, and the first tick runs right away through handler.post,
        // not after the interval.
        stopHeartbeat()
        Log.d(TAG, "[心跳] 启动心跳")

        heartbeatRunnable = object : Runnable {
            override fun run() {
                Log.d(TAG, "[心跳] 执行心跳检测, isOfflineMode=$isOfflineMode, failCount=$heartbeatFailCount")

                // Without a network there is no request. Offline mode is shown again and the loop
                // keeps ticking.
                if (!isNetworkAvailable()) {
                    Log.w(TAG, "[心跳] 网络不可用")
                    runOnUiThread { showOfflineMode() }
                    handler.postDelayed(this, HEARTBEAT_INTERVAL)
                    return
                }

                // While offline, each tick tries a full reload instead of a ping. Each of those
                // reloads sets its own 10 s timeout.
                if (isOfflineMode) {
                    Log.d(TAG, "[心跳] 离线模式，检测到网络可用，尝试重新加载")
                    runOnUiThread { loadDisplayData() }
                    handler.postDelayed(this, HEARTBEAT_INTERVAL)
                    return
                }

                Thread {
                    try {
                        val formBody = FormBody.Builder()
                        // tv_id is only sent when it is positive. A token is expected here,
                        // because the loop only runs after a token has been set.
                        if (tvToken.isNotEmpty()) {
                            formBody.add("token", tvToken)
                        }
                        if (tvId > 0) {
                            formBody.add("tv_id", tvId.toString())
                        }

                        val request = Request.Builder()
                            .url(HEARTBEAT_URL)
                            .post(formBody.build())
                            .build()

                        Log.d(TAG, "[心跳] 发送请求，tv_id=$tvId")
                        val response = okHttpClient.newCall(request).execute()
                        val body = response.body?.string()
                        Log.d(TAG, "[心跳] 响应: $body")

                        // Any HTTP response counts as reachable, so the counter is reset before
                        // the body is checked.
                        runOnUiThread {
                            heartbeatFailCount = 0
                        }

                        // A 401 is recognised either from the HTTP status or from the raw body
                        // text, so it is caught even when the server answers with status 200.
                        if (response.code == 401 || body?.contains("\"code\":401") == true) {
                            Log.w(TAG, "[心跳] 401，登录已失效")
                            runOnUiThread {
                                Toast.makeText(this@MainActivity, "登录已失效，请重新登录", Toast.LENGTH_LONG).show()
                                clearLoginData()
                                showLoginPage()
                            }
                            return@Thread
                        }

                        // A body that is not a JSON object throws here and goes to the catch
                        // below, counting as a failed heartbeat.
                        val json = JsonParser.parseString(body)
                        val data = json.asJsonObject.getAsJsonObject("data")
                        // A missing data object means 0. A data object without need_refresh throws
                        // and is also treated as a failure.
                        val needRefresh = if (data != null) data.get("need_refresh").asInt else 0

                        Log.d(TAG, "[心跳] need_refresh = $needRefresh")

                        // 1 asks for a reload and 2 means the account was signed in elsewhere,
                        // which clears the login. Any other value does nothing.
                        if (needRefresh == 1) {
                            Log.d(TAG, "[心跳] need_refresh=1，触发数据刷新")
                            runOnUiThread { loadDisplayData() }
                        } else if (needRefresh == 2) {
                            Log.w(TAG, "[心跳] need_refresh=2，账号被踢下线")
                            runOnUiThread {
                                Toast.makeText(this@MainActivity, "该账号已在其他设备登录", Toast.LENGTH_LONG).show()
                                clearLoginData()
                                showLoginPage()
                            }
                        } else {
                            Log.d(TAG, "[心跳] 无需刷新")
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "[心跳] 连接失败: ${e.message}")
                        runOnUiThread {
                            // Connection errors add to the same counter as load failures. With a
                            // threshold of 2, two failed ticks in a row switch to offline mode.
                            heartbeatFailCount++
                            Log.d(TAG, "[心跳] 失败计数: $heartbeatFailCount / $MAX_HEARTBEAT_FAILURES")
                            if (heartbeatFailCount >= MAX_HEARTBEAT_FAILURES) {
                                Log.w(TAG, "[心跳] 连续失败达到阈值，进入离线模式")
                                showOfflineMode()
                            }
                        }
                    }
                }.start()

                // The next tick is scheduled without waiting for this request to finish, so a
                // request slower than 5 s can overlap the next one.
                handler.postDelayed(this, HEARTBEAT_INTERVAL)
            }
        }
        // The non-null runnable was assigned just above, so the !! cannot fail here.
        handler.post(heartbeatRunnable!!)
    }

    private fun stopHeartbeat() {
        // Cancels only the pending tick. A heartbeat request already running on a worker thread
        // still finishes and posts its result.
        heartbeatRunnable?.let { handler.removeCallbacks(it) }
        heartbeatRunnable = null
        Log.d(TAG, "[心跳] 停止心跳")
    }

    /**
     * Can be called repeatedly, for example on every heartbeat tick while there is no network.
     * Each call decodes the snapshot again, or shows the grid if there is none.
     */
    private fun showOfflineMode() {
        isOfflineMode = true
        offlineBadge.visibility = View.VISIBLE

        // 显示缓存的截图（全屏覆盖正常内容）
        showCachedImage()

        // 隐藏加载进度
        loadingView.visibility = View.GONE

        Log.d(TAG, "[离线] 进入离线模式，显示离线标志和缓存")
    }

    // ============ 网络检测 ============
    private fun isNetworkAvailable(): Boolean {
        return try {
            // Connected means there is an active network that reports itself as connected. Any
            // exception is treated as no network.
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = cm.activeNetworkInfo
            networkInfo != null && networkInfo.isConnected
        } catch (e: Exception) {
            false
        }
    }

    // ============ 按键处理 ============
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is consumed so that a remote cannot leave the display. All other keys go
        // through the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes every timer posted to the handler. Worker threads that have already started can
        // still call runOnUiThread after this.
        stopAutoPlay()
        stopHeartbeat()
        unregisterNetworkReceiver()
        handler.removeCallbacks(screenshotRunnable)
    }
}
