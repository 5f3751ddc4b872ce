/*
 * The SDK's loading indicator: a dialog with a spinner that cannot be cancelled, optionally
 * dimming the screen behind it, shown while a request runs.
 */
package com.galnotra.sdk.base.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import android.widget.ProgressBar

class LoadingDialog(context: Context, showMask: Boolean) : Dialog(context) {
    init {
        setContentView(ProgressBar(context))
        setCancelable(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (!showMask) window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    }
}

/** Shows the loading dialog; null when the activity is closing. */
fun Activity.showLoading(showMask: Boolean = false): LoadingDialog? {
    if (isFinishing || isDestroyed) return null
    return LoadingDialog(this, showMask).also { it.show() }
}

/** Runs block while the loading dialog shows, and returns its value (or throws its failure). */
suspend fun <T> Activity.runLoading(block: suspend () -> T): T {
    val dialog = showLoading()
    try {
        return block()
    } finally {
        dialog?.dismiss()
    }
}
