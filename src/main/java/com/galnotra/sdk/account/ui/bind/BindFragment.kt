/*
 * Shows the bind-account screen inside BindActivity. onViewCreated takes the activity's bind
 * object and hands it both to an email input with a submit button and to the third-party icon row,
 * then wires the switch-account button. A guest user sees a confirmation dialog before switching.
 * onResponsiveConfigChanged later re-applies sizes, margins, paddings and backgrounds through a
 * ResponsiveResolver built for the new configuration, working only on views already inflated from
 * this layout.
 */
package com.galnotra.sdk.account.ui.bind

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.kanyun.kace.AndroidExtensions
import com.galnotra.sdk.account.AccountService
import com.galnotra.sdk.account.ui.AccountNavigator
import com.galnotra.sdk.account.ui.BindActivity
import com.galnotra.sdk.account.ui.view.EmailInput
import com.galnotra.sdk.base.ui.Alert
import com.galnotra.sdk.base.ui.ResponsiveRefreshable
import com.galnotra.sdk.base.ui.ResponsiveResolver
import com.galnotra.sdk.base.spi.inject
import com.galnotra.sdk.base.ui.applyHintTextSize
import com.galnotra.sdk.base.ui.refreshBackground
import com.galnotra.sdk.base.ui.refreshHintTextSize
import com.galnotra.sdk.base.ui.refreshMarginTop
import com.galnotra.sdk.base.ui.refreshPaddingHorizontal
import com.galnotra.sdk.base.ui.refreshPaddingVertical
import com.galnotra.sdk.base.ui.refreshTextSize
import com.galnotra.sdk.base.ui.view.doOnClick
import com.galnotra.sdk.biz.account_ui.R

class BindFragment : Fragment(R.layout.lilith_sdk_bind), ResponsiveRefreshable, AndroidExtensions {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Defaults to false when the launching intent has no forceBind extra; it is read once here
        // and captured by every later switch-account call.
        val forceBind = requireActivity().intent.getBooleanExtra("forceBind", false)
        // The cast throws ClassCastException if any other activity hosts this fragment, and the
        // title bar and bind object below depend on it.
        val bindActivity = requireActivity() as BindActivity
        val bind = bindActivity.bind
        bindActivity.titleBar.setTitle(R.string.lilith_sdk_new_bind_account)
        val emailEditText = view.findViewById<EditText>(R.id.emailEditText)
        val clearButton = view.findViewById<View>(R.id.clearButton)
        val submitButton = view.findViewById<Button>(R.id.submitButton)
        // EmailInput pairs the edit text with its clear button; BindEmail and BindThirdParty are
        // both handed the same bind object from the activity.
        val emailInput = EmailInput(emailEditText, clearButton)
        BindEmail(bind, emailInput, submitButton)
        val loginIcons = view.findViewById<ViewGroup>(R.id.loginIcons)
        BindThirdParty(bind, loginIcons)
        // Sets the initial hint size; onResponsiveConfigChanged re-applies the same dimen through
        // refreshHintTextSize, so the two must stay in step.
        emailEditText.applyHintTextSize(R.dimen.lilith_sdk_profile_mobile_font_size_md)
        val switchAccountButton = view.findViewById<Button>(R.id.switchAccountButton)
        switchAccountButton.doOnClick {
            // The service is resolved inside the click lambda, so currentUser is read at click
            // time rather than when the view was built.
            val accountService: AccountService by inject()
            val user = accountService.currentUser
            // Only a non-null guest gets the confirmation dialog; a null user or a non-guest takes
            // the else branch and switches straight away.
            if (user != null && user.isGuest()) {
                // switch account confirmation dialog for tourist
                Alert.Builder(bindActivity)
                    .setMessage(R.string.lilith_sdk_new_bind_account_dialog_content_tourist_tips)
                    .setConfirmButton { _, _ ->
                        doSwitchAccount(forceBind)
                    }
                    .setCancelButton().show()
            } else {
                doSwitchAccount(forceBind)
            }
        }
    }

    /**
     * Opens the switch-account screen from the hosting activity; only the third option varies,
     * being false when forceBind is true, while the others are fixed.
     */
    private fun doSwitchAccount(forceBind: Boolean) {
        AccountNavigator.showSwitchAccount(
            activity,
            AccountNavigator.SwitchAccountOptions(
                true,
                true,
                !forceBind,
                true,
                false
            )
        )
    }

    /**
     * Returns at once when the fragment has no view, such as before onViewCreated or after the
     * view is destroyed. Each refresh call resolves the named resource against a resolver built
     * from newConfig, so any view not touched here keeps its inflated values.
     */
    override fun onResponsiveConfigChanged(newConfig: Configuration) {
        val view = view ?: return
        val context = view.context
        val resolver = ResponsiveResolver(context, newConfig)

        val emailInputLayout = view.findViewById<View>(R.id.emailInputLayout)
        emailInputLayout.refreshMarginTop(R.dimen.lilith_sdk_profile_mobile_space_xs, resolver)
        emailInputLayout.refreshBackground(R.drawable.lilith_sdk_login_input_bg, resolver)
        emailInputLayout.refreshPaddingHorizontal(
            R.dimen.lilith_sdk_profile_mobile_space_xxl,
            R.dimen.lilith_sdk_profile_mobile_space_xs,
            resolver
        )
        emailInputLayout.refreshPaddingVertical(R.dimen.lilith_sdk_profile_mobile_space_sm, resolver)
        // Looked up as a TextView because only text-size refreshes are needed here, while
        // onViewCreated uses the same id as an EditText.
        val emailEditText = view.findViewById<TextView>(R.id.emailEditText)
        emailEditText.refreshTextSize(R.dimen.lilith_sdk_profile_mobile_font_size_lg, resolver)
        emailEditText.refreshHintTextSize(R.dimen.lilith_sdk_profile_mobile_font_size_md, resolver)
        val bindAccountContent = view.findViewById<View>(R.id.bindAccountContent)
        bindAccountContent.refreshMarginTop(R.dimen.lilith_sdk_profile_mobile_space_xs, resolver)
        val submitButton = view.findViewById<Button>(R.id.submitButton)
        submitButton.refreshMarginTop(R.dimen.lilith_sdk_profile_mobile_space_sm, resolver)
        submitButton.refreshPaddingVertical(R.dimen.lilith_sdk_profile_mobile_space_sm, resolver)
        submitButton.refreshTextSize(R.dimen.lilith_sdk_profile_mobile_font_size_md, resolver)
        val loginIcons = view.findViewById<View>(R.id.loginIcons)
        loginIcons.refreshMarginTop(R.dimen.lilith_sdk_profile_mobile_space_sm, resolver)
        val switchAccountButton = view.findViewById<Button>(R.id.switchAccountButton)
        switchAccountButton.refreshMarginTop(R.dimen.lilith_sdk_profile_mobile_space_lg, resolver)
        switchAccountButton.refreshPaddingVertical(
            R.dimen.lilith_sdk_profile_mobile_space_2xs,
            resolver
        )
        switchAccountButton.refreshTextSize(R.dimen.lilith_sdk_profile_mobile_font_size_base, resolver)
    }
}
