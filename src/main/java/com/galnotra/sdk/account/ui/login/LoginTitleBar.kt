/*
 * The title bar of the login screens: back or close, each shown only when asked for.
 */
package com.galnotra.sdk.account.ui.login

import android.view.View
import com.galnotra.sdk.base.ui.AlertController

fun AlertController.configureLoginTitleBar(showBack: Boolean, showClose: Boolean, onBack: () -> Unit, onClose: () -> Unit) {
    back.visibility = if (showBack) View.VISIBLE else View.GONE
    close.visibility = if (showClose) View.VISIBLE else View.GONE
    back.setOnClickListener { onBack() }
    close.setOnClickListener { onClose() }
}
