/*
 * The views of activity_main by id, as Kotlin Android Extensions would give them to MainActivity;
 * that plugin has no Maven build.
 */
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.webkit.WebView
import android.widget.FrameLayout
import com.app.kabir.R
import com.nambimobile.widgets.efab.ExpandableFab
import com.nambimobile.widgets.efab.ExpandableFabLayout
import com.nambimobile.widgets.efab.FabOption
import com.nambimobile.widgets.efab.Overlay

/**
 * Each getter calls findViewById again on every access and caches nothing. The declared property
 * type chooses the generic result type, and because that type is non-null, a missing view throws
 * on access instead of yielding null.
 */
val Activity.webView: WebView get() = findViewById(R.id.webView)
val Activity.frame_fragment: FrameLayout get() = findViewById(R.id.frame_fragment)
/**
 * This is the layout class from the FAB stubs. The tests read its isOpen to tell whether the menu
 * is collapsed.
 */
val Activity.expanded_menu: ExpandableFabLayout get() = findViewById(R.id.expanded_menu)
val Activity.expanded_fab: ExpandableFab get() = findViewById(R.id.expanded_fab)
val Activity.overly: Overlay get() = findViewById(R.id.overly)
val Activity.fabEmail: FabOption get() = findViewById(R.id.fabEmail)
val Activity.fabCallMe: FabOption get() = findViewById(R.id.fabCallMe)
val Activity.fabSendMessageWhatsapp: FabOption get() = findViewById(R.id.fabSendMessageWhatsapp)
val Activity.fabTamsaPoshtibani: FabOption get() = findViewById(R.id.fabTamsaPoshtibani)
