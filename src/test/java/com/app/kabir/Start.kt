/*
 * Plays a single start of the app against a local SiteServer. It fires the page start, waits until
 * the fetched icon appears on the splash, fires the page finish, then advances the clock 10 s so
 * the timed dialog can show. After that it prints the visible view tree of the window and of any
 * showing dialog, the latest toast and every activity that was started, and writes a screenshot.
 * Native graphics mode makes Robolectric render real pixels, so the screenshot is not blank.
 */
package com.app.kabir

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.android.synthetic.main.activity_main.webView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import site.SiteServer
import java.io.File
import java.time.Duration

/**
 * The start command (README: mvn test -Dtest=Start): Android's part for one run of the app with the
 * site stand-in. It plays the WebView's home page load, lets 10 s pass, prints what is on screen and
 * saves the window as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun run() {
        val server = SiteServer()
        val activity = launch().get()
        val client = activity.client()
        client.onPageStarted(activity.webView, "https://www.appsite.example/", null)
        waitFor { activity.findViewById<ImageView>(R.id.imageView)?.drawable != null }
        println("Splash shown with the served icon")
        client.onPageFinished(activity.webView, "https://www.appsite.example/")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        println("Contact numbers: ${MainActivity.phoneNumber}, ${MainActivity.mobileNumber}")
        show(activity.window.decorView, "")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("Dialog:"); show(it.window!!.decorView, "") }
        println("Latest toast: ${ShadowToast.getTextOfLatestToast()}")
        // generateSequence stops at the first null, so this drains every queued started intent.
        generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("Started: $it") }
        val screen = InstrumentationRegistry.getInstrumentation().uiAutomation.takeScreenshot()
        // PNG is lossless, so the quality value of 100 has no effect.
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
        server.stop()
    }

    private fun show(view: View, indent: String) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // Ids of zero or below, such as View.NO_ID (-1), have no resource entry name, so nothing
        // is printed for them.
        val id = if (view.id > 0) " #" + view.resources.getResourceEntryName(view.id) else ""
        // Buttons are TextView subclasses, so their labels are printed as well.
        println("$indent${view.javaClass.simpleName}$id${(view as? TextView)?.let { " \"${it.text}\"" } ?: ""}")
        // Each level of children is indented two more spaces.
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }
}
