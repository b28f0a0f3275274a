/*
 * Shows a website in a full-screen WebView, with a splash fragment covering the first page load
 * and an expandable floating contact menu revealed afterward. The WebViewClient callbacks step
 * through a small counter sequence: the first page start shows the splash, and the first page
 * finish removes it and may schedule a dialog whose answers are saved in shared preferences. URL
 * interception sends certain links to external apps and asks for camera and microphone permissions
 * before meeting pages load. The WebChromeClient grants capture only to listed HTTPS origins, and
 * contact numbers start as defaults that a startup request can replace.
 */
package com.app.kabir

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley

import kotlinx.android.synthetic.main.activity_main.*

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class MainActivity : AppCompatActivity(), CallbackDialog, EasyPermissions.PermissionCallbacks {
    /**
     * Contact values live in the companion object so the network callback and the intent builders
     * read the same fields; phoneNumber and mobileNumber are vars because getJsonDataOnApi
     * overwrites them.
     */
    companion object {
        var phoneNumber = "02100000000"
        var mobileNumber = "980000000000"
        const val email = "contact@appsite.example"
        private const val TAG = "MainActivity"
        const val REQUEST_CODE = 100
        /**
         * Both permissions are checked and requested together, spread into EasyPermissions before
         * a meeting page is allowed to load.
         */
        val permission =  arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )
    }

    private lateinit var handler: Handler
    private lateinit var dialog: Dialog
    /**
     * Page-load stage: 0 before any page started, 1 once the splash is shown, 2 once it is
     * removed, after which neither WebViewClient branch matches again.
     */
    var counter = 0
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * True only while the dialog is displayed, so onPause dismisses it just in that case.
     */
    private var dialogShowing = false
    /**
     * Stays true until the first page finishes; removeFragment only removes the splash while it is
     * true.
     */
    private var initialFragment = true
    override fun onCreate(savedInstanceState: Bundle?) {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The request's callback touches only companion fields, so it does not depend on
        // sharedPreferences or dialog being initialized below.
        getJsonDataOnApi()
        sharedPreferences = getSharedPreferences("Kabir", Context.MODE_PRIVATE)
        // A dialog that the fragment manager rebuilt after recreation is the one to dismiss.
        dialog = supportFragmentManager.fragments.filterIsInstance<Dialog>().firstOrNull() ?: Dialog()
        handler = Handler()
        fabEmail.setOnClickListener {
            sendEmail()
            setFabMain()
        }
        // Toggles the expand flag: when expanded, setFabMain restores the main icon; otherwise the
        // icon becomes a cancel icon and expand is set.
        expanded_fab.setOnClickListener {
            if (expand)
                setFabMain()
            else {
                expanded_fab!!.setEfabIcon(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.ic_cancel,
                        null
                    )
                );
                expand = true
            }
        }
        // Tapping the overlay resets the menu button to its collapsed state.
        overly.setOnClickListener {
            setFabMain()
        }
        fabCallMe.setOnClickListener {
            webView.loadUrl("https://appsite.example/Home/contactme");
            setFabMain()
        }
        fabSendMessageWhatsapp.setOnClickListener {
            sendWhatsApp()
            setFabMain()

        }
        fabTamsaPoshtibani.setOnClickListener {
           callPhone()
            setFabMain()
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                Log.i(TAG, "onProgressChanged" + newProgress + ": ")

                super.onProgressChanged(view, newProgress)

            }

            // A null request is ignored; a matching origin receives both video and audio capture
            // whatever it asked for, and any other origin is denied.
            override fun onPermissionRequest(request: PermissionRequest?) {
                if (request == null) return
                if (isMediaOrigin(request.origin)) {
                    request.grant(arrayOf<String?>(
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE
                    ))
                } else {
                    request.deny()
                }
            }

        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.i(TAG, "onPageFinished: ")
                // Only the finish that follows the splash counts, since counter moves from 1 to 2;
                // if show_dialog is unset or true, the dialog appears 10000 ms later, collapsing
                // the menu first, and a failed show leaves dialogShowing false.
                if (counter == 1) {
                    counter += 1
                    removeFragment()
                    initialFragment = false
                    if (sharedPreferences.getBoolean("show_dialog", true)) {
                        handler.postDelayed({
                            runOnUiThread {
                                if (expand) {
                                    setFabMain()
                                    expanded_menu.close()
                                }
                                try {
                                    dialog.showNow(supportFragmentManager, null)
                                    dialogShowing = true
                                    exit = false
                                } catch (e: Exception) { e.printStackTrace()

                                }
                            }
                        }, 10000)
                    }
                }

            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Log.i(TAG, "onPageStarted: ")
                // The counter check runs on the UI thread, so the splash is shown once, for the
                // first page start only.
                runOnUiThread {
                    if (counter == 0) {
                        Log.i(TAG, "onPageStarted: ")
                        initFragment()
                        counter += 1
                    }
                }

            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                Log.i(TAG, "onReceivedError: " + error?.description)
                // Any non-null error shows the toast, including failed subresources, since the
                // request is not checked.
                if (error != null) {
                    Toast.makeText(this@MainActivity, "اتصال آهسته است", Toast.LENGTH_SHORT).show()
                }
                super.onReceivedError(view, request, error)

            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // The newer overload; request is forced non-null, then routed through controlUrl
                // like the older overload below.
                return controlUrl(request!!.url.toString())


            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

                return controlUrl(url.toString())
            }
        }

        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.databaseEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = false
        // Cached content is used whenever present, even if stale; the network is used only when
        // nothing is cached.
        webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webView.settings.setAppCachePath(applicationContext.cacheDir.absolutePath)
        webView.loadUrl("https://www.appsite.example/");
    }

    /**
     * Requires the https scheme and an exact host match, so an http origin or a null host returns
     * false even when the host name would match.
     */
    private fun isMediaOrigin(origin: Uri?): Boolean {
        if (origin == null || origin.scheme != "https") return false
        val host = origin.host ?: return false
        return host == "meet.jit.si" || host == "appsite.example" || host == "www.appsite.example"
    }

    private fun callPhone(){
        val intent = Intent(
            Intent.ACTION_VIEW, Uri.parse("tel:$phoneNumber")
        )
        // When no app can handle the dial intent, nothing happens and no message is shown.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    private fun sendEmail() {
        val intent = Intent(Intent.ACTION_SENDTO)
        // ACTION_SENDTO with a mailto data URI limits handlers to email apps; the recipient goes
        // in EXTRA_EMAIL as an array.
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))

        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }

    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed; only that
     * exception is caught and mapped to false.
     */
    private fun appInstall(packageName: String): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false

        }
    }

    private fun sendWhatsApp() {
        // Checks that the package named com.whatsapp is installed before opening the chat link;
        // otherwise a toast is shown.
        if (appInstall("com.whatsapp")) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://wa.me/$mobileNumber")
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
        } else {
            Toast.makeText(this, "واتس اپ در گوشی شما نصب نیست!", Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Always loads the fixed reward page; checkboxFlag equal to 0 stores show_dialog as false, so
     * onPageFinished and onBackPressed stop showing the dialog.
     */
    override fun ok(checkboxFlag: Int) {
        webView.loadUrl("https://appsite.example/Home/GetYourReward")
        if (checkboxFlag == 0)
            sharedPreferences.edit().putBoolean("show_dialog", false).apply()
        dialog.dismiss()
        dialogShowing = false
    }

    /**
     * Finishes the activity only when exit was set by a back press with no WebView history;
     * otherwise it just dismisses the dialog.
     */
    override fun cancel(checkboxFlag: Int) {
        if (checkboxFlag == 0)
            sharedPreferences.edit().putBoolean("show_dialog", false).apply()
        if (!exit)
            dialog.dismiss()
        else {
            dialog.dismiss()
            finish()
        }
        dialogShowing = false
    }

    /**
     * Armed for 2000 ms after the first exit-eligible back press; a second press inside that
     * window exits.
     */
    private var doubleBackToExitPressedOnce = false
    private var exit = false
    var expand = false
    override fun onBackPressed() {

        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            exit = true
            // Example: with no history, the menu collapsed and show_dialog true, the dialog shows;
            // with show_dialog false, the first press shows a toast and a second press within 2
            // seconds calls super.onBackPressed.
            if (!expand && sharedPreferences.getBoolean("show_dialog", true)) {
                dialog.show(supportFragmentManager, null)
                dialogShowing = true
            } else {
                if (expand) {
                    expanded_menu.close()
                    setFabMain()
                } else {
                    if (doubleBackToExitPressedOnce) {
                        super.onBackPressed()
                        return
                    }
                    this.doubleBackToExitPressedOnce = true
                    Toast.makeText(
                        this,
                        "برای خروج لطفن مجددا دکمه خروج را فشار دهید",
                        Toast.LENGTH_SHORT
                    ).show()
                    Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
                }
            }


        }
    }

    /**
     * replace leaves only the splash in the frame; plain commit is used here, unlike the
     * state-loss-tolerant commit in removeFragment.
     */
    fun initFragment() {
        val fm: FragmentManager = supportFragmentManager
        val fragmentTransaction: FragmentTransaction = fm.beginTransaction()
        val fragment: Fragment = FragmentSplash()
        fragmentTransaction.replace(R.id.frame_fragment, fragment)
        fragmentTransaction.commit() // save the changes
        Log.i(TAG, "initFragment: ")
    }

    fun removeFragment() {
        val fm: FragmentManager = supportFragmentManager
        val fragment = fm.findFragmentById(R.id.frame_fragment)
        // The fragment transaction is skipped once initialFragment is false, but the visibility
        // changes always run.
        if (fragment != null && initialFragment) {
            val fragmentTransaction: FragmentTransaction = fm.beginTransaction()
            fragmentTransaction.remove(fragment).commitAllowingStateLoss()
        }
        webView.visibility = View.VISIBLE
        expanded_menu.visibility = View.VISIBLE
        frame_fragment.visibility = View.GONE

        Log.i(TAG, "removeFragment: ")
    }

    override fun onStop() {
        Log.i(TAG, "onStop: ")
        handler.removeCallbacksAndMessages("dialog_timer")
        super.onStop()
    }

    // Returns true when the url is handled outside the WebView
    fun controlUrl(url: String): Boolean {
        // Exact string comparison: a URL differing by a trailing slash or query falls through and
        // loads inside the WebView.
        if (url == "https://t.me/exampleapp"
            || url == "https://twitter.com/ExampleApp"
            || url == "https://www.instagram.com/example_app/"
            || url == "https://www.facebook.com/example.app"
            || url == "https://www.linkedin.com/mwlite/in/example-app"
            || url =="https://play.google.com/store/apps/details?id=org.jitsi.meet"
        ) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
            return true

        } else if (url.startsWith("intent://meet.jit.si/")) {
            // The launch intent opens the app's default entry, not the intercepted meeting link,
            // and true is returned either way so the WebView never loads the intent URI.
            if (appInstall("org.jitsi.meet")) {
                val intent = packageManager.getLaunchIntentForPackage("org.jitsi.meet")
                if(intent != null){
                    startActivity(intent)
                }
            } else {
                    Toast.makeText(
                    this,
                    " در گوشی شما نصب نیست!",
                    Toast.LENGTH_SHORT
                ).show()
            }
            return true
        }
        else if (url.startsWith("https://meet.jit.si/")) {
            // Returns false even while permissions are missing, so the page loads as the request
            // is shown; WebView capture still depends on onPermissionRequest.
            if (!EasyPermissions.hasPermissions(
                    this,
                    *permission
                )
            ) {
                EasyPermissions.requestPermissions(
                    this,
                    "We need permissions because this and that",
                    REQUEST_CODE,
                    *permission
                )
            }
            return false
        }

        return false
    }

    /**
     * Resets only the icon and the flag; callers that also need the menu closed, such as
     * onPageFinished and onBackPressed, call expanded_menu.close themselves.
     */
    fun setFabMain() {
        expanded_fab!!.setEfabIcon(
            ResourcesCompat.getDrawable(
                resources,
                R.drawable.ic_call_main,
                null
            )
        );
        expand = false

    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE")
        super.onSaveInstanceState(outState)
    }

    /**
     * Dismisses a visible dialog before pausing, so it is not left showing while the activity is
     * in the background.
     */
    override fun onPause() {
        Log.i(TAG, "onPause: ")
        if (dialogShowing) {
            dialog.dismiss()
            dialogShowing = false
        }
        super.onPause()

    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions routes the result to onPermissionsGranted or onPermissionsDenied on this
        // activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)


    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // The settings dialog is offered only when some permission is permanently denied; an
        // ordinary denial does nothing.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this).build().show()

        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
    }
    /**
     * Fetches contact numbers with a GET request; an empty string for either field keeps the
     * current value, and any request error shows a toast.
     */
    fun getJsonDataOnApi() {
        val queue = Volley.newRequestQueue(this)
        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.GET, "https://appsite.example/api/contactusapi/", null,
            Response.Listener { response ->
                if(response.getString("PhoneNumber")!="")
                    phoneNumber= response.getString("PhoneNumber")
                if(response.getString("MobileNumber")!="")
                    mobileNumber = response.getString("MobileNumber")

            },
            Response.ErrorListener {
                Toast.makeText(this,"مشکلی پیش آمد",Toast.LENGTH_SHORT).show()
            })
        // Sets a 10000 ms initial timeout with Volley's default retry count and backoff
        // multiplier.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(jsonObjectRequest)
    }

}
