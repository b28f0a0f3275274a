/*
 * Runs MainActivity against SiteServer, a local HTTPS server that answers the app's contact and
 * icon requests from the files under stubs/site. The tests check that the fetched numbers reach
 * the call and messaging options, that an empty field keeps the earlier number, that a failed
 * request toasts, and that the splash shows the fetched icon. Replies come back on network
 * threads, so waitFor polls while advancing the main looper. Each test that starts a server has it
 * stopped afterwards, which frees port 443 for the next test.
 */
package com.app.kabir

import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.widget.ImageView
import kotlinx.android.synthetic.main.activity_main.fabSendMessageWhatsapp
import kotlinx.android.synthetic.main.activity_main.fabTamsaPoshtibani
import kotlinx.android.synthetic.main.activity_main.webView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import site.SiteServer
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class SiteTest {
    private var server: SiteServer? = null

    @After
    fun stop() {
        server?.stop()
    }

    @Test
    fun servedNumbersReachSupportCallAndWhatsApp() {
        server = SiteServer()
        handles(Intent.ACTION_VIEW, "tel")
        handles(Intent.ACTION_VIEW, "https")
        val activity = launch().get()
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        // The numbers live on MainActivity's companion, so the wait ends once the fetched value
        // has been stored there.
        waitFor { MainActivity.phoneNumber == "02188776655" }
        activity.fabTamsaPoshtibani.performClick()
        assertEquals("tel:02188776655", shadowOf(activity).nextStartedActivity.dataString)
        activity.fabSendMessageWhatsapp.performClick()
        assertEquals("https://wa.me/989121234567", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun emptyServedFieldKeepsTheNumber() {
        val root = Files.createTempDirectory("site").toFile()
        root.resolve("api/contactusapi").mkdirs()
        root.resolve("api/contactusapi/index.json").writeText("""{"PhoneNumber": "", "MobileNumber": "989127654321"}""")
        server = SiteServer(root)
        // Read before launch, because the empty PhoneNumber in the reply must leave this value
        // unchanged.
        val phoneNumber = MainActivity.phoneNumber
        launch()
        waitFor { MainActivity.mobileNumber == "989127654321" }
        assertEquals(phoneNumber, MainActivity.phoneNumber)
    }

    @Test
    fun failedRequestShowsToast() {
        // No server is running in this test, so the request fails and the toast is expected.
        launch()
        waitFor { ShadowToast.showedToast("مشکلی پیش آمد") }
    }

    @Test
    fun splashShowsServedIcon() {
        server = SiteServer()
        val activity = launch().get()
        activity.client().onPageStarted(activity.webView, "https://www.appsite.example/", null)
        // Waits until the icon has been fetched and set on the splash's image view. Meanwhile the
        // progress bar is expected to stay visible.
        waitFor { activity.findViewById<ImageView>(R.id.imageView)?.drawable != null }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
    }
}
