package com.app.kabir

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.squareup.picasso.Picasso
import com.squareup.picasso.PicassoProvider
import kotlinx.android.synthetic.main.activity_main.webView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Android's part: creates the manifest's content provider, then launches MainActivity. */
fun launch(): ActivityController<MainActivity> {
    // As in a new process, no Picasso yet: Robolectric keeps the last test's one, whose threads it ended.
    Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** The WebView's client, whose methods a test calls where a WebView would. */
fun MainActivity.client() = shadowOf(webView).webViewClient

/** Runs the main looper and the clock until done, while network threads answer. */
fun waitFor(done: () -> Boolean) {
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (done()) return
        Thread.sleep(100)
    }
    throw AssertionError("timed out")
}

/** Android's part: an installed app whose activity handles this action on this scheme. */
fun handles(action: String, scheme: String) {
    val app = ComponentName("handler.$scheme", "handler.$scheme.Handler")
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    packageManager.addActivityIfNotPresent(app)
    packageManager.addIntentFilterForActivity(app, IntentFilter(action).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme(scheme)
    })
}
