/*
 * Stand-in for the AVLoadingIndicatorView library, which no registry here serves: a plain spinning
 * indicator that show() makes visible, the one member this app calls.
 */
package com.wang.avi

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class AVLoadingIndicatorView(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs) {
    fun show() {
        visibility = VISIBLE
    }
}
