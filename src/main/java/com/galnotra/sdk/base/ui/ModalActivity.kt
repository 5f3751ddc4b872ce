/*
 * An SDK screen drawn as a panel (id modalPanel) over the dimmed game. Subclasses fill the panel,
 * usually through an AlertController. A screen opened on top (such as the QR-code page) can hide
 * this one while it shows, by tag.
 */
package com.galnotra.sdk.base.ui

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.galnotra.sdk.base.BaseActivity

open class ModalActivity : BaseActivity() {
    private val hiddenBy = HashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics).toInt()
        val panel = LinearLayout(this).apply {
            id = R.id.modalPanel
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(margin / 2, margin / 2, margin / 2, margin / 2)
        }
        val root = FrameLayout(this).apply { setBackgroundColor(0x99000000.toInt()) }
        root.addView(panel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply { setMargins(margin, margin, margin, margin) })
        setContentView(root)
    }

    fun hideSelf(tag: String) {
        hiddenBy.add(tag)
        window.decorView.visibility = View.INVISIBLE
    }

    fun showSelf(tag: String) {
        if (hiddenBy.remove(tag) && hiddenBy.isEmpty()) window.decorView.visibility = View.VISIBLE
    }
}
