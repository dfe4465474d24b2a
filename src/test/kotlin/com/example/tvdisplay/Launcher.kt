/*
 * Logs the app in once against a local BackendStandIn and reports what its screen shows. main
 * passes its arguments to run through the launcher.args system property and the backend address
 * through tvdisplay.base_url. Both are set before JUnitCore starts the Robolectric run that reads
 * them. main then stops the backend, prints any failure trace and exits with 0 or 1.
 */
package com.example.tvdisplay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.example.tvdisplay.stubs.BackendStandIn
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host for a person to look at; not a test (the test run leaves it alone).
 * The backend stand-in from stubs/ serves on 127.0.0.1 and the server setting points at it; the real
 * MainActivity runs under Robolectric; the account and password are typed in and the login button pressed;
 * the app's clock runs for the given seconds; then it prints what the screen shows and saves a PNG of it.
 * Arguments: ACCOUNT PASSWORD SECONDS PNG-PATH
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test fun run() {
        // Undoes main's newline join, so an argument that itself holds a newline would shift every
        // later value. A SECONDS that is not a whole number throws at toInt below, and main prints
        // that as a failure.
        val (account, password, seconds, png) = System.getProperty("launcher.args").split("\n")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())

        activity.findViewById<EditText>(R.id.etAccount).setText(account)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        // Focusing the button by touch leaves touch mode, so the DPAD_CENTER down and up that
        // follow press it as a TV remote would.
        activity.findViewById<View>(R.id.btnLogin).requestFocusFromTouch()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))

        // The app's clock in steps of 100 ms, with real time between them for its network threads.
        repeat(seconds.toInt() * 10) {
            // Ten steps per second: a SECONDS of 5 gives 50 steps, which is 5 s on the app's clock
            // and about 1 s of real sleep.
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        // Half a second of real time lets replies still in flight arrive; idle then runs what they
        // posted without moving the clock.
        Thread.sleep(500)
        looper.idle()

        val shows = { id: Int -> activity.findViewById<View>(id).visibility == View.VISIBLE }
        val dots = activity.findViewById<LinearLayout>(R.id.pageIndicator)
        val active = activity.getDrawable(R.drawable.dot_active)!!.constantState
        // The active dot is the child whose background shares dot_active's constant state. With no
        // dots, indexOfFirst gives -1, and the page line below clamps that to page 1 of 1.
        val page = (0 until dots.childCount).indexOfFirst { dots.getChildAt(it).background.constantState == active }
        println("page: " + if (shows(R.id.loginContainer)) "login" else "display")
        if (shows(R.id.tvLoginError)) println("login error: " + activity.findViewById<TextView>(R.id.tvLoginError).text)
        println("offline badge: " + if (shows(R.id.offlineBadge)) "shown" else "hidden")
        if (shows(R.id.displayContainer)) {
            println("current page: ${maxOf(page, 0) + 1} of ${maxOf(dots.childCount, 1)}")
            println("grid cells: " + activity.findViewById<GridLayout>(R.id.gridContainer).childCount)
        }

        val window = activity.window.decorView
        // NATIVE graphics mode lets draw put real pixels into the bitmap. The decor view must
        // already be laid out, because createBitmap refuses a zero width or height.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        File(png).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: $png")
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            require(args.size == 4) { "arguments: ACCOUNT PASSWORD SECONDS PNG-PATH" }
            System.setProperty("launcher.args", args.joinToString("\n"))
            val backend = BackendStandIn(File("stubs")).start()
            System.setProperty("tvdisplay.base_url", backend.baseUrl)
            val result = JUnitCore().run(Launcher::class.java)
            backend.stop()
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
