/*
 * Stand-in for the expandable FAB menu of com.nambimobile.widgets:expandable-fab, which no registry
 * here serves: only what this app calls or its layout needs. The main button opens or closes its
 * layout, an option or the overlay closes it, each before the app's own click listener runs; while
 * closed, only the main button shows.
 */
package com.nambimobile.widgets.efab

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ExpandableFabLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var isOpen = false
        private set

    fun open() = show(true)

    fun close() = show(false)

    private fun show(open: Boolean) {
        isOpen = open
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child !is ExpandableFab) child.visibility = if (open) VISIBLE else GONE
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        close()
    }
}

class ExpandableFab(context: Context, attrs: AttributeSet?) : FloatingActionButton(context, attrs) {
    fun setEfabIcon(icon: Drawable?) = setImageDrawable(icon)

    override fun setOnClickListener(l: OnClickListener?) = super.setOnClickListener {
        (parent as ExpandableFabLayout).run { if (isOpen) close() else open() }
        l?.onClick(it)
    }
}

class FabOption(context: Context, attrs: AttributeSet?) : MaterialButton(context, attrs) {
    override fun setOnClickListener(l: OnClickListener?) = super.setOnClickListener {
        (parent as ExpandableFabLayout).close()
        l?.onClick(it)
    }
}

class Overlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    override fun setOnClickListener(l: OnClickListener?) = super.setOnClickListener {
        (parent as ExpandableFabLayout).close()
        l?.onClick(it)
    }
}
