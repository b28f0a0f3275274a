/*
 * Robolectric tests that drive MainActivity the way its WebView would, by calling the WebView's
 * client and chrome client directly, and that also press its menu buttons, press back and feed it
 * permission results. Each test starts a fresh activity with launch(). The paused main looper only
 * advances when a test calls idleFor, so timed work such as the dialog due 10 s after the page
 * finishes, or the two-second back window, runs exactly when the test allows. Values written to
 * the "Kabir" preferences before launch decide whether the dialog appears.
 */
package com.app.kabir

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebViewClient
import android.widget.ImageView
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * show_dialog in this file is read with a default of true, so it counts as unset until
     * something writes false.
     */
    private val preferences get() = RuntimeEnvironment.getApplication().getSharedPreferences("Kabir", Context.MODE_PRIVATE)

    /**
     * Moves the main looper's clock forward by millis and runs everything that falls due.
     * idleFor(0) runs only the tasks that are already due, such as posted Runnables.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Also false when no dialog has been created at all in this test, because the safe call turns
     * a null latest dialog into false.
     */
    private fun dialogShowing() = ShadowDialog.getLatestDialog()?.isShowing == true

    /** The WebView's part for the home page: it starts, then finishes. */
    private fun MainActivity.homePageLoads() {
        // Robolectric's WebView loads nothing and fires no callbacks, so the test fires them
        // itself. The idleFor(0) after each call lets the main-thread work it posts run before the
        // next step.
        client().onPageStarted(webView, "https://www.appsite.example/", null)
        idleFor(0)
        client().onPageFinished(webView, "https://www.appsite.example/")
        idleFor(0)
    }

    /** A request as the WebView hands it on: a subresource with its URL. */
    private fun request(url: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
        if (method.name == "getUrl") Uri.parse(url) else false
    } as WebResourceRequest

    /**
     * createdFromResId identifies a drawable only by the resource id it was loaded from, so this
     * checks which icon the main button shows.
     */
    private fun MainActivity.iconIs(id: Int) = assertEquals(id, shadowOf(expanded_fab.drawable).createdFromResId)

    @Test
    fun startLoadsTheSiteWithClientsAndSettings() {
        val activity = launch().get()
        val web = shadowOf(activity.webView)
        assertNotNull(web.webViewClient)
        assertNotNull(web.webChromeClient)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertTrue(activity.webView.settings.domStorageEnabled)
        // With this mode, cached pages are used even when stale, and the network is used only on a
        // cache miss.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, activity.webView.settings.cacheMode)
        assertEquals("https://www.appsite.example/", web.lastLoadedUrl)
    }

    @Test
    fun firstPageFinishShowsTheSiteThenTheDialogOverAClosedMenu() {
        val activity = launch().get()
        activity.homePageLoads()
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.frame_fragment))
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals(View.VISIBLE, activity.expanded_menu.visibility)
        assertEquals(View.GONE, activity.frame_fragment.visibility)
        // The menu is opened first so the test can check that the dialog later leaves it closed.
        activity.expanded_fab.performClick()
        // The two steps bracket the 10-second mark: after 9000 ms of clock time no dialog shows,
        // and by 10000 ms it does.
        idleFor(9000)
        assertFalse(dialogShowing())
        idleFor(1000)
        assertTrue(dialogShowing())
        assertFalse(activity.expand)
        assertFalse(activity.expanded_menu.isOpen)
    }

    @Test
    fun noDialogOnceItWasDeclined() {
        // commit() writes synchronously, so the value is stored before launch reads it.
        preferences.edit().putBoolean("show_dialog", false).commit()
        launch().get().homePageLoads()
        idleFor(10000)
        assertFalse(dialogShowing())
    }

    @Test
    fun rewardDialogCheckboxTogglesAndOkLoadsTheReward() {
        val activity = launch().get()
        activity.homePageLoads()
        idleFor(10000)
        val dialog = ShadowDialog.getLatestDialog()
        val checkbox = dialog.findViewById<ImageView>(R.id.checkbox)
        // After three clicks the box is checked again (checked, unchecked, checked). OK is then
        // expected to load the reward page, store show_dialog as false and close the dialog.
        checkbox.performClick()
        assertEquals(R.drawable.checked, shadowOf(checkbox.drawable).createdFromResId)
        checkbox.performClick()
        assertEquals(R.drawable.unchecked, shadowOf(checkbox.drawable).createdFromResId)
        checkbox.performClick()
        dialog.findViewById<View>(R.id.btnOk).performClick()
        idleFor(0)
        assertEquals("https://appsite.example/Home/GetYourReward", shadowOf(activity.webView).lastLoadedUrl)
        assertFalse(preferences.getBoolean("show_dialog", true))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun backWithoutHistoryShowsTheDialogAndCancelExits() {
        val activity = launch().get()
        activity.homePageLoads()
        // The shadow WebView has no history here, so this first back press is expected to open the
        // dialog instead of starting the exit sequence.
        activity.onBackPressed()
        idleFor(0)
        assertTrue(dialogShowing())
        idleFor(10000) // the timer finds the dialog already showing
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnCancel).performClick()
        assertTrue(activity.isFinishing)
        // Cancel finishes the activity but writes nothing, so the default true is read back.
        assertTrue(preferences.getBoolean("show_dialog", true))
    }

    @Test
    fun pauseDismissesTheShowingDialog() {
        val controller = launch()
        // Here back is pressed before the page loads, so the dialog already exists when pause()
        // runs.
        controller.get().onBackPressed()
        idleFor(0)
        controller.get().homePageLoads()
        // pause() is expected to dismiss that dialog.
        controller.pause()
        assertFalse(dialogShowing())
        // The timer's dialog, shown while paused, is rebuilt with the activity and OK dismisses it.
        idleFor(10000)
        controller.recreate()
        // The latest dialog is now the one built for the recreated activity.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnOk).performClick()
        idleFor(0)
        assertFalse(dialogShowing())
    }

    @Test
    fun mainButtonTogglesTheMenuAndTheOverlayCollapsesIt() {
        val activity = launch().get()
        // The ExpandableFab stub toggles the layout before the app's own listener runs. The icon
        // then tracks the state: ic_cancel while open, ic_call_main while closed.
        activity.expanded_fab.performClick()
        activity.iconIs(R.drawable.ic_cancel)
        assertEquals(View.VISIBLE, activity.fabEmail.visibility)
        activity.expanded_fab.performClick()
        activity.iconIs(R.drawable.ic_call_main)
        assertEquals(View.GONE, activity.fabEmail.visibility)
        activity.expanded_fab.performClick()
        // The overlay stub closes the layout, and the app is expected to reset the icon to the
        // closed one.
        activity.overly.performClick()
        activity.iconIs(R.drawable.ic_call_main)
        assertFalse(activity.expanded_menu.isOpen)
    }

    @Test
    fun menuOptionsMailCallMeAndWarnWithoutWhatsApp() {
        // Registers an installed app for mailto, so the mail intent resolves to an activity.
        handles(Intent.ACTION_SENDTO, "mailto")
        val activity = launch().get()
        activity.fabEmail.performClick()
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)
        assertArrayEquals(arrayOf(MainActivity.email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        activity.fabCallMe.performClick()
        assertEquals("https://appsite.example/Home/contactme", shadowOf(activity.webView).lastLoadedUrl)
        // No package com.whatsapp is installed in this test, so this option is expected to toast
        // instead of starting an activity.
        activity.fabSendMessageWhatsapp.performClick()
        assertTrue(ShadowToast.showedToast("واتس اپ در گوشی شما نصب نیست!"))
    }

    @Test
    fun linksAreRoutedOutsideOrKeptInTheWebView() {
        handles(Intent.ACTION_VIEW, "https")
        val activity = launch().get()
        val client = activity.client()
        // A link to an outside site returns true, meaning the app took it, and starts an
        // ACTION_VIEW activity through the https handler.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://t.me/exampleapp"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "intent://meet.jit.si/room#Intent;end"))
        assertTrue(ShadowToast.showedToast(" در گوشی شما نصب نیست!"))
        // The meeting site stays in the WebView (false), and loading it is expected to request
        // MainActivity.permission.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://meet.jit.si/room"))
        assertArrayEquals(MainActivity.permission, shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // The proxy answers false to isForMainFrame and to every other boolean getter. Through
        // this request overload, the same outside URL that the String overload sent out stays in
        // the WebView.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://t.me/exampleapp/")))
    }

    /**
     * Records what the chrome client does with it: grant stores the resources it is given, and
     * deny sets the flag. The request itself only ever asks for video capture.
     */
    private class Request(private val origin: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun captureIsGrantedOnlyToListedHttpsOrigins() {
        val chrome = shadowOf(launch().get().webView).webChromeClient
        val listed = Request("https://meet.jit.si")
        chrome.onPermissionRequest(listed)
        // The listed origin is granted audio capture as well as the video it asked for.
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE), listed.granted)
        // Both of these are denied: the app's own host over plain http, and an https host that is
        // not listed.
        for (origin in listOf("http://appsite.example", "https://other.example")) {
            val other = Request(origin)
            chrome.onPermissionRequest(other)
            assertTrue(other.denied)
            assertNull(other.granted)
        }
    }

    @Test
    fun loadErrorShowsToast() {
        val activity = launch().get()
        // The error belongs to a subresource (isForMainFrame is false), and it is still expected
        // to produce the toast.
        activity.client().onReceivedError(activity.webView, request("https://www.appsite.example/a.css"), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_TIMEOUT
            override fun getDescription() = "timeout"
        })
        assertTrue(ShadowToast.showedToast("اتصال آهسته است"))
    }

    @Test
    fun backGoesBackThenCollapsesThenExitsOnASecondPressWithinTwoSeconds() {
        // With the dialog turned off, a back press with no history goes straight to the exit
        // handling.
        preferences.edit().putBoolean("show_dialog", false).commit()
        val activity = launch().get()
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        shadowOf(activity.webView).setCanGoBack(false)
        activity.expanded_fab.performClick()
        // Closing an open menu comes before exiting: this press only collapses the menu and
        // restores the closed icon.
        activity.onBackPressed()
        assertFalse(activity.expanded_menu.isOpen)
        activity.iconIs(R.drawable.ic_call_main)
        activity.onBackPressed()
        assertTrue(ShadowToast.showedToast("برای خروج لطفن مجددا دکمه خروج را فشار دهید"))
        // Waiting 2000 ms lets the exit window run out, so the next press toasts again instead of
        // finishing. The press after that falls inside the new window and finishes.
        idleFor(2000)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun onlyAPermanentlyDeniedPermissionOpensAppSettings() {
        val activity = launch().get()
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED)
        // CAMERA still reports a rationale, so it counts as denied but not permanently, and
        // nothing starts. RECORD_AUDIO has no rationale flag, which EasyPermissions reads as a
        // permanent denial, so its app-settings holder activity is started.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        activity.onRequestPermissionsResult(MainActivity.REQUEST_CODE, arrayOf(Manifest.permission.CAMERA), denied)
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.onRequestPermissionsResult(MainActivity.REQUEST_CODE, arrayOf(Manifest.permission.RECORD_AUDIO), denied)
        assertEquals(AppSettingsDialogHolderActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
