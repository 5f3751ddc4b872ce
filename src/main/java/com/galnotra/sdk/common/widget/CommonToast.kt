/*
 * Wraps a platform Toast so that SDK code can build one from a string resource and show it in the
 * middle of the screen.
 */
package com.galnotra.sdk.common.widget

import android.content.Context
import android.view.Gravity
import android.widget.Toast
import androidx.annotation.StringRes

/** A toast of one SDK text. */
class CommonToast private constructor(private val toast: Toast) {
    /**
     * The gravity is set again, with zero offsets, on every call just before the toast is shown.
     */
    fun showAtCenter() {
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    companion object {
        @JvmStatic
        fun makeCommonText(context: Context, @StringRes resId: Int, duration: Int): CommonToast =
            CommonToast(Toast.makeText(context, resId, duration))
    }
}
