/*
 * Drives MainActivity under Robolectric against a fresh BackendStandIn for each test. Each test
 * gets its own copy of the backend data, so editData changes only that test. The app reaches the
 * backend through the tvdisplay.base_url property, which pointAt can move to a dead or silent port
 * when a failure is wanted. advance and waitUntil move the main looper's clock for timers, while
 * HTTP runs on real threads, so both helpers mix clock steps with real sleeps. Results are read
 * from views, the tv_prefs preferences, the cached screenshot file and the latest toast.
 */
package com.example.tvdisplay

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.example.tvdisplay.stubs.BackendStandIn
import com.google.gson.JsonParser
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * pixel compares these with the top-left pixel of a cell's bitmap, so a cell counts as loaded
     * once that pixel matches its dish.
     */
    companion object { // the colours of the stand-in's dish images and of the placeholder
        val RED = Color.rgb(220, 40, 40)
        val GREEN = Color.rgb(40, 170, 70)
        val YELLOW = Color.rgb(240, 200, 40)
        val BLUE = Color.rgb(40, 90, 220)
        val PLACEHOLDER = Color.rgb(58, 58, 80)
    }

    @get:Rule val temp = TemporaryFolder()

    private lateinit var dataFile: File
    private lateinit var backend: BackendStandIn
    private var controller: ActivityController<MainActivity>? = null
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = context.getSharedPreferences("tv_prefs", Context.MODE_PRIVATE)
    private val cacheFile get() = File(context.cacheDir, "display_cache.png")

    @Before fun startBackend() {
        dataFile = temp.newFile("backend-data.json")
        // overwrite is needed because newFile has already made an empty file. Copying leaves
        // stubs/backend-data.json unchanged across tests.
        File("stubs/backend-data.json").copyTo(dataFile, overwrite = true)
        backend = BackendStandIn(File("stubs"), dataFile).start()
        System.setProperty("tvdisplay.base_url", backend.baseUrl)
    }

    @After fun stopAll() {
        controller?.pause()?.stop()?.destroy()
        backend.stop()
        // Cleared so that a later test never starts pointed at this test's stopped server.
        System.clearProperty("tvdisplay.base_url")
    }

    // ---------- helpers ----------
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get()

    private fun MainActivity.view(id: Int): View = findViewById(id)
    private fun MainActivity.text(id: Int) = (view(id) as TextView).text.toString()
    private fun MainActivity.shows(id: Int) = view(id).visibility == View.VISIBLE
    private fun MainActivity.grid() = view(R.id.gridContainer) as GridLayout
    private fun MainActivity.dots() = view(R.id.pageIndicator) as LinearLayout

    /**
     * Runs the main looper until the app's background work gives [condition], moving the clock 1 ms a step
     * so that layout frames (which Glide waits for) come too.
     */
    private fun waitUntil(condition: () -> Boolean) {
        // Allows at most ten seconds of real time; after that check fails the test with "condition
        // not reached". Each round moves the clock 1 ms and sleeps 10 ms, so a full wait moves the
        // app's clock by about one second at most. A timer set further ahead is reached only
        // through advance.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not reached" }
            Thread.sleep(10)
        }
    }

    /** Moves the app's clock on, then lets the requests that it started finish. */
    private fun advance(millis: Long) {
        // Runs everything due within millis, so advance(0) runs only what is due now. The 300 ms
        // of real time lets the started requests answer, and idle then runs their posted results
        // without moving the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun MainActivity.logIn() {
        (view(R.id.etAccount) as EditText).setText("tv01")
        (view(R.id.etPassword) as EditText).setText("123456")
        view(R.id.btnLogin).performClick()
        // The tests take an enabled button to mean the login request has finished, whether it
        // succeeded or failed.
        waitUntil { view(R.id.btnLogin).isEnabled }
        advance(0) // the first heartbeat
    }

    /** Logs the account in the way another TV would, straight against the backend; gives the token. */
    private fun tokenFromOtherDevice(): String {
        val form = FormBody.Builder().add("account", "tv01").add("password", "123456").build()
        val request = Request.Builder().url(backend.baseUrl + "tv-api/tv-login.php").post(form).build()
        // A synchronous call on the test thread. After it, the BackendStandIn holds the new token
        // as current for this account's TV and keeps any earlier token as superseded. Its
        // heartbeat answers a superseded token with need_refresh 2.
        val body = OkHttpClient().newCall(request).execute().body!!.string()
        return JsonParser.parseString(body).asJsonObject["data"].asJsonObject["tv"].asJsonObject["token"].asString
    }

    /**
     * commit writes synchronously, so the activity built right after sees the login. tv_id 1 is
     * the value loginSavesTheTokenAndShowsTheDisplayPage expects for tv01.
     */
    private fun saveLogin(token: String) = prefs.edit().putString("tv_token", token).putInt("tv_id", 1).commit()

    private fun writeCachedScreenshot() = cacheFile.outputStream().use {
        // A small all-magenta image, so savedLoginWithoutNetworkGoesOffline can tell the cached
        // screenshot by its pixel.
        Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.MAGENTA) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }

    /** The network goes up or down, and Android tells the app by its connectivity broadcast. */
    private fun MainActivity.changeNetwork(connected: Boolean) {
        // The state is set before the broadcast, so a receiver that asks ConnectivityManager
        // already finds the new answer.
        setNetwork(connected)
        sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    private fun setNetwork(connected: Boolean) {
        // No active network info stands for no connection; otherwise the app sees a connected
        // Wi-Fi network.
        val info = if (!connected) null else ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(info)
    }

    private fun pointAt(port: Int) = System.setProperty("tvdisplay.base_url", "http://127.0.0.1:$port/")

    /**
     * Binds a free port and closes it at once, so with nothing listening, connections to it fail
     * straight away.
     */
    private fun pointAtNoServer() = pointAt(ServerSocket(0).use { it.localPort })

    /**
     * A plain text replacement, so a from that is not in the file changes nothing. Any change of
     * text makes the BackendStandIn read the file again and raise its data version.
     */
    private fun editData(from: String, to: String) = dataFile.writeText(dataFile.readText().replace(from, to))

    private fun pixel(drawable: Drawable?) = (drawable as BitmapDrawable).bitmap.getPixel(0, 0)
    /**
     * Gives the indices of dots whose background's top-left pixel is white. One page showing gives
     * one index, such as [0] on the first page.
     */
    private fun MainActivity.activeDot() = (0 until dots().childCount).filter { pixel(dots().getChildAt(it).background) == Color.WHITE }

    private fun MainActivity.assertLoginPage() {
        assertTrue(shows(R.id.loginContainer))
        assertFalse(shows(R.id.displayContainer))
    }

    private fun MainActivity.assertOffline(offline: Boolean) {
        // Offline means the badge and the cached image are shown with the grid hidden; online is
        // the exact reverse.
        assertEquals(offline, shows(R.id.offlineBadge))
        assertEquals(offline, shows(R.id.cacheImageView))
        assertEquals(!offline, shows(R.id.gridContainer))
    }

    // ---------- job 1: first start ----------
    @Test fun firstStartShowsLoginPageWithFocusOrderAndRefusesEmptyFields() {
        val activity = launch()
        activity.assertLoginPage()
        val account = activity.view(R.id.etAccount)
        val password = activity.view(R.id.etPassword)
        val button = activity.view(R.id.btnLogin)
        assertTrue(account.isFocused)
        account.requestFocusFromTouch() // leaves touch mode, as the first key press of a TV remote does
        assertEquals(password, account.focusSearch(View.FOCUS_DOWN))
        assertEquals(button, password.focusSearch(View.FOCUS_DOWN))
        assertEquals(password, button.focusSearch(View.FOCUS_UP))
        button.requestFocus()
        // The button's background colour differs with and without focus.
        assertEquals(Color.parseColor("#ff6b81"), (button.background as ColorDrawable).color)
        password.requestFocus()
        assertEquals(Color.parseColor("#e94560"), (button.background as ColorDrawable).color)

        button.performClick()
        assertEquals("请输入账号和密码", activity.text(R.id.tvLoginError))
        assertTrue(activity.shows(R.id.tvLoginError))
    }

    // ---------- job 2: log in ----------
    @Test fun loginSavesTheTokenAndShowsTheDisplayPage() {
        val activity = launch()
        activity.logIn()
        assertTrue(activity.shows(R.id.displayContainer))
        assertFalse(activity.shows(R.id.loginContainer))
        assertEquals(1, prefs.getInt("tv_id", 0))
        // 32 characters: the BackendStandIn's token is a UUID with its four dashes taken out, so
        // 36 minus 4.
        assertEquals(32, prefs.getString("tv_token", "")!!.length)
    }

    @Test fun refusedLoginShowsTheServersMessageAndImeDoneLogsIn() {
        val activity = launch()
        (activity.view(R.id.etAccount) as EditText).setText("tv01")
        val password = activity.view(R.id.etPassword) as EditText
        password.setText("wrong")
        // The IME done action on the password field submits the login the way the button does. The
        // expected text is the backend's refusal message.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitUntil { activity.view(R.id.btnLogin).isEnabled }
        assertEquals("账号或密码错误", activity.text(R.id.tvLoginError))
        activity.assertLoginPage()
        assertNull(prefs.getString("tv_token", null))
    }

    @Test fun loginWithNoServerShowsTheNetworkError() {
        pointAtNoServer()
        val activity = launch()
        activity.logIn()
        assertEquals("网络错误，请检查网络", activity.text(R.id.tvLoginError))
        // The button label is back to its resting text after the failed request.
        assertEquals("登 录", activity.text(R.id.btnLogin))
        activity.assertLoginPage()
    }

    // ---------- job 3: display ----------
    @Test fun displayBuildsTheTemplateGridWithMergedCellsImagesAndDots() {
        val activity = launch()
        activity.logIn()
        val grid = activity.grid()
        assertEquals(3, grid.columnCount)
        assertEquals(2, grid.rowCount)
        assertEquals(Color.parseColor("#203040"), (activity.view(R.id.displayContainer).background as ColorDrawable).color)
        // (0,0) spans two rows, so (1,0) is covered: 5 visible cells, filled in order with dishes 1-5.
        assertEquals(5, grid.childCount)
        val spans = (0 until 5).map { grid.getChildAt(it).layoutParams as GridLayout.LayoutParams }
        assertEquals(4, spans[0].topMargin)
        assertEquals(GridLayout.spec(0, 2, 1f), spans[0].rowSpec)
        // Child 3 is the fourth visible cell. Row 0 holds children 0 to 2 and (1,0) is covered, so
        // this child lands at (1,1).
        assertEquals(GridLayout.spec(1, 1, 1f), spans[3].rowSpec)
        assertEquals(GridLayout.spec(1, 1, 1f), spans[3].columnSpec)
        val cells = (0 until 5).map { grid.getChildAt(it) as ImageView }
        // The third visible cell keeps the placeholder colour while the other four show their
        // dishes' images.
        val expected = listOf(RED, GREEN, PLACEHOLDER, YELLOW, BLUE)
        waitUntil { cells.map { pixel(it.drawable) } == expected }
        // Seven dishes at five per page make pages of 5 and 2, hence two dots.
        assertEquals(2, activity.dots().childCount)
        assertTrue(activity.shows(R.id.pageIndicator))
        assertEquals(listOf(0), activity.activeDot())
    }

    @Test fun displayFallsBackToBlackForBadColourAndPlaceholderForBrokenImage() {
        editData("\"#203040\"", "\"not-a-colour\"")
        editData("images/red.png", "images/missing.png")
        editData("\"cols\": 3", "\"cols\": 6")
        val activity = launch()
        activity.logIn()
        assertEquals(Color.BLACK, (activity.view(R.id.displayContainer).background as ColorDrawable).color)
        // 6 x 2 less one covered cell holds all seven dishes: one page, no dots.
        assertFalse(activity.shows(R.id.pageIndicator))
        assertEquals(0, activity.dots().childCount)
        val cells = (0 until 2).map { activity.grid().getChildAt(it) as ImageView }
        // Waiting for the second cell's image and then 100 ms more gives the first cell's failing
        // load time to settle before its placeholder is checked.
        waitUntil { pixel(cells[1].drawable) == GREEN }
        advance(100)
        assertEquals(PLACEHOLDER, pixel(cells[0].drawable))
    }

    // ---------- job 4: page switching ----------
    @Test fun pagesSwitchEverySwitchIntervalAndTheActiveDotFollows() {
        val activity = launch()
        activity.logIn()
        val firstCell = { activity.grid().getChildAt(0) as ImageView }
        // The tests expect an 8 s switch interval: at 7.9 s the first dot is still active, and at
        // 8.0 s the second one is.
        advance(7_900)
        assertEquals(listOf(0), activity.activeDot())
        advance(100)
        assertEquals(listOf(1), activity.activeDot())
        waitUntil { pixel(firstCell().drawable) == GREEN } // dish 6 opens page 2
        advance(8_000)
        // After another 8 s the last page wraps back to the first, and dish 1's red returns.
        assertEquals(listOf(0), activity.activeDot())
        waitUntil { pixel(firstCell().drawable) == RED }
    }

    // ---------- job 5: start with a saved login ----------
    @Test fun savedLoginShowsTheCacheThenLoadsTheDataAfterHalfASecond() {
        saveLogin(tokenFromOtherDevice())
        writeCachedScreenshot()
        val activity = launch()
        assertTrue(activity.shows(R.id.displayContainer))
        assertTrue(activity.shows(R.id.cacheImageView))
        assertFalse(activity.shows(R.id.gridContainer))
        // The tests expect the data load 500 ms after start: at 400 ms the grid is still empty,
        // and at 500 ms it fills with page 1's five cells.
        advance(400)
        assertEquals(0, activity.grid().childCount)
        advance(100)
        waitUntil { activity.grid().childCount == 5 }
        activity.assertOffline(false)
    }

    @Test fun savedLoginWithoutNetworkGoesOffline() {
        saveLogin(tokenFromOtherDevice())
        writeCachedScreenshot()
        setNetwork(false)
        val activity = launch()
        // By 500 ms the app is offline and shows the cached screenshot.
        advance(500)
        activity.assertOffline(true)
        assertEquals(Color.MAGENTA, pixel((activity.view(R.id.cacheImageView) as ImageView).drawable))
    }

    // ---------- job 6: loading data ----------
    @Test fun loadAnswering401ShowsToastClearsLoginAndShowsLoginPage() {
        saveLogin("no-longer-valid")
        writeCachedScreenshot()
        setNetwork(false) // the first heartbeat finds no network, so that only the load can log out
        val activity = launch()
        // The load at 500 ms then finds the network up and gets a 401 for the unknown token.
        advance(0)
        setNetwork(true)
        advance(500)
        waitUntil { activity.shows(R.id.loginContainer) }
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast())
        assertNull(prefs.getString("tv_token", null))
        // Both the token and tv_id are cleared; tv_id reads as the default 0.
        assertEquals(0, prefs.getInt("tv_id", 0))
        activity.assertLoginPage()
        activity.logIn() // the grid, hidden under the cached screenshot, shows again
        activity.assertOffline(false)
    }

    @Test fun loadFailuresGoOfflineOnlyOnTheSecondInARow() {
        saveLogin(tokenFromOtherDevice())
        pointAtNoServer()
        val activity = launch()
        advance(0) // first heartbeat fails: one failure
        assertFalse(activity.shows(R.id.offlineBadge))
        advance(500) // the load fails too: two in a row
        waitUntil { activity.shows(R.id.offlineBadge) }
    }

    @Test fun loadTimingOutAfterTenSecondsGoesOffline() {
        // A socket that is bound and listening but never accepts or answers. The app's request
        // connects and then waits for a reply until its timeout.
        ServerSocket(0).use { silent ->
            saveLogin(tokenFromOtherDevice())
            pointAt(silent.localPort)
            val activity = launch()
            advance(10_000) // the load starts 0.5 s after the start
            assertFalse(activity.shows(R.id.offlineBadge))
            // The load starts at 0.5 s and has a 10 s timeout, so it fails at 10.5 s, between the
            // two checks.
            advance(1_000)
            assertTrue(activity.shows(R.id.offlineBadge))
        }
    }

    // ---------- job 7: heartbeat ----------
    @Test fun heartbeatNeedRefreshOneReloadsTheChangedData() {
        val activity = launch()
        activity.logIn()
        // With 4 columns, 4 x 2 less the covered cell gives 7 cells, which is enough for all seven
        // dishes on one page.
        editData("\"cols\": 3", "\"cols\": 4")
        // The text change raises the BackendStandIn's data version, so the heartbeat at 5 s
        // answers need_refresh 1.
        advance(5_000)
        waitUntil { activity.grid().columnCount == 4 }
        assertEquals(7, activity.grid().childCount)
    }

    @Test fun heartbeatNeedRefreshTwoAfterLoginElsewhereLogsOut() {
        val activity = launch()
        activity.logIn()
        // Logging in again elsewhere makes the app's token superseded, and the next heartbeat
        // answers that with need_refresh 2.
        tokenFromOtherDevice()
        advance(5_000)
        waitUntil { activity.shows(R.id.loginContainer) }
        assertEquals("该账号已在其他设备登录", ShadowToast.getTextOfLatestToast())
        assertNull(prefs.getString("tv_token", null))
    }

    @Test fun heartbeatCode401LogsOut() {
        saveLogin("unknown-token")
        val activity = launch()
        // No advance is needed, because the heartbeat at start already gets a 401 for a token the
        // backend never issued.
        waitUntil { activity.shows(R.id.loginContainer) }
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast())
        assertEquals(0, prefs.getInt("tv_id", 0))
    }

    @Test fun twoFailedHeartbeatsGoOffline() {
        writeCachedScreenshot()
        val activity = launch()
        activity.logIn()
        pointAtNoServer()
        // The tests expect heartbeats every 5 s. The one at 5 s is the first failure and leaves
        // the app online; the one at 10 s is the second failure and turns it offline.
        advance(5_000)
        activity.assertOffline(false)
        advance(5_000)
        waitUntil { activity.shows(R.id.offlineBadge) }
        activity.assertOffline(true)
    }

    // ---------- jobs 8 and 9: connectivity and offline mode ----------
    @Test fun connectivityLossShowsOfflineModeAndRecoveryReloadsAfterTwoSeconds() {
        writeCachedScreenshot()
        val activity = launch()
        activity.changeNetwork(false) // before any login the login page stays as it is
        advance(0)
        activity.assertOffline(false)
        activity.changeNetwork(true)
        advance(2_000)
        activity.assertLoginPage()
        // Recovery before any login starts no reload, so no toast is shown.
        assertNull(ShadowToast.getLatestToast())

        activity.logIn()
        activity.changeNetwork(false)
        advance(0)
        activity.assertOffline(true)

        activity.changeNetwork(true)
        // The reload after recovery waits 2 s, so the app is still offline at 1.9 s and back
        // online once the full 2 s have passed.
        advance(1_900)
        activity.assertOffline(true)
        advance(100)
        waitUntil { !activity.shows(R.id.offlineBadge) }
        activity.assertOffline(false)
    }

    // ---------- job 10: screenshot cache ----------
    @Test fun screenshotIsCachedThirtySecondsAfterAGoodLoad() {
        val activity = launch()
        activity.logIn()
        // The screenshot comes 30 s after the successful load: there is none at 29.9 s and one at
        // 30 s, the same size as the display container.
        advance(29_900)
        assertFalse(cacheFile.exists())
        advance(100)
        val shot = BitmapFactory.decodeFile(cacheFile.path)
        assertEquals(activity.view(R.id.displayContainer).width, shot.width)
        assertEquals(activity.view(R.id.displayContainer).height, shot.height)
    }

    @Test fun noScreenshotIsTakenWhileOffline() {
        val activity = launch()
        activity.logIn()
        activity.changeNetwork(false)
        // The app has been offline for the whole 30 s, so no screenshot is written.
        advance(30_000)
        assertFalse(cacheFile.exists())
    }

    // ---------- job 11: back key and onDestroy ----------
    @Test fun backKeyIsSwallowedAndDestroyStopsHeartbeatAndReceiver() {
        val activity = launch()
        activity.logIn()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(activity.isFinishing)

        controller!!.pause().stop().destroy()
        controller = null
        // After destroy, no receiver is left registered for the connectivity broadcast.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
            .getReceiversForIntent(Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty())
        // A listener on a free port with a 500 ms accept timeout. The 10 s advance would include
        // heartbeats, so accept failing by timeout shows that none was sent after destroy.
        ServerSocket(0).use { listener ->
            pointAt(listener.localPort)
            listener.soTimeout = 500
            advance(10_000)
            assertTrue(runCatching { listener.accept() }.isFailure)
        }
    }
}
