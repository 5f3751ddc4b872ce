/*
 * The account centre: the current account (uid, name, login type) and the login types bound to
 * it, with the ways to bind more, switch account, see the remembered accounts or delete the
 * account. dest opens one part alone: "account_bindings" or "local_accounts" (the remembered
 * accounts, each with the name the server knows and a button to forget it).
 */
package com.galnotra.sdk.account.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.galnotra.sdk.account.AccountServiceFactory
import com.galnotra.sdk.account.ui.login.configureLoginTitleBar
import com.galnotra.sdk.base.account.AccountInfoCallback
import com.galnotra.sdk.base.account.AccountInfoManager
import com.galnotra.sdk.base.account.AccountSearchType
import com.galnotra.sdk.base.autologin.AutoLoginUtil
import com.galnotra.sdk.base.ui.AlertController
import com.galnotra.sdk.base.ui.ModalActivity
import com.galnotra.sdk.biz.account_ui.R
import org.json.JSONObject

/**
 * Every row is a view made in code and added to one vertical list, filled once in onCreate.
 */
class ProfileActivity : ModalActivity() {
    /**
     * Set in onCreate before any row is added, which text and button need.
     */
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val controller = AlertController(this)
        controller.setTitle(R.string.lilith_sdk_profile)
        // No back button; close finishes the screen.
        controller.configureLoginTitleBar(false, true, {}, ::finish)
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        controller.setView(list)
        // A missing or unknown dest opens the full page, which shows the current account, its
        // bindings and four buttons.
        when (intent.getStringExtra("dest")) {
            "account_bindings" -> showBindings()
            "local_accounts" -> showLocalAccounts()
            else -> {
                val user = AccountServiceFactory.getInstance().currentUser
                // The current account's name is shown, falling back to its uid when the name is
                // null, followed by the login type.
                text(if (user == null) getString(R.string.lilith_sdk_not_logged_in) else "${user.name ?: user.appUid} (${user.loginType})")
                showBindings()
                button(R.string.lilith_sdk_new_bind_account) { AccountNavigator.showBind(this, false) }
                button(R.string.lilith_sdk_new_switch_account) {
                    AccountNavigator.showSwitchAccount(this, AccountNavigator.SwitchAccountOptions(showBack = true))
                }
                button(R.string.lilith_sdk_local_accounts) { AccountNavigator.showLocalAccounts(this) }
                button(R.string.lilith_sdk_delete_account) { AccountNavigator.showDeleteAccount(this, "profile") }
            }
        }
    }

    private fun showBindings() {
        // Without a current user or user info, no binding rows are added.
        val info = AccountServiceFactory.getInstance().currentUser?.userInfo ?: return
        // One row per bound type: the type, then that type's values joined by commas, or the type
        // alone when it has no info.
        for (type in info.boundLoginTypes) text("$type ${info.getLoginTypeInfo(type)?.values?.joinToString().orEmpty()}")
    }

    private fun showLocalAccounts() {
        // Rows follow the order that getReversedAutoLoginUsers returns.
        for (user in AutoLoginUtil.getReversedAutoLoginUsers()) {
            // The row first shows the locally remembered name and is rewritten when the server
            // answers; a failure leaves the local text.
            val row = text("${user.name ?: user.appUid} (${user.loginType})")
            AccountInfoManager.getAccountInfo(user, AccountSearchType.BASIC, object : AccountInfoCallback {
                override fun onSuccess(info: JSONObject) {
                    // An empty server name falls back to the uid.
                    row.text = "${info.optString("name").ifEmpty { user.appUid.toString() }} (${user.loginType})"
                }

                override fun onFail(errCode: Int, errMsg: String?) = Unit
            })
            // The listener is set after the button exists because it must remove that same button.
            val forget = button(R.string.lilith_sdk_forget_account) {}
            forget.setOnClickListener {
                // Forgets only this remembered entry and removes only its two rows; the other rows
                // stay.
                AutoLoginUtil.deleteAutoLoginUser(user)
                list.removeView(row)
                list.removeView(forget)
            }
        }
    }

    /**
     * Returns the added view so that a caller can change its text later.
     */
    private fun text(value: String) = TextView(this).also { it.text = value; list.addView(it) }

    private fun button(label: Int, onClick: (View) -> Unit) =
        Button(this).also { it.setText(label); it.setOnClickListener(onClick); list.addView(it) }
}
