/*
 * The terms view (LilithSDK.startProtocolViewV2Confirm): the user agreement and privacy policy,
 * with agree and refuse. The answer is recorded (an acceptance also confirms the agreement step of
 * SDK start-up) and handed to the SDK observers as userDoInProtocolView. Back does not answer.
 */
package com.galnotra.sdk.compliance.useragreement

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.galnotra.sdk.LilithSDK
import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.base.ui.AlertController
import com.galnotra.sdk.base.ui.ModalActivity
import com.galnotra.sdk.biz.account_ui.R
import com.galnotra.sdk.bloc.AgreementBLoC
import com.galnotra.sdk.compliance.useragreement.internal.UserAgreementStateStore
import kotlinx.coroutines.launch

class UserAgreementActivity : ModalActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val controller = AlertController(this)
        controller.setDismissOnClick(false)
        controller.setTitle(R.string.lilith_sdk_agreement_title)
        controller.setView(TextView(this).apply {
            setText(R.string.lilith_sdk_agreement_content)
            movementMethod = LinkMovementMethod.getInstance()
        })
        controller.setNegativeButton(R.string.lilith_sdk_agreement_refuse) { _, _ -> answer(false) }
        controller.setPositiveButton(R.string.lilith_sdk_agreement_agree) { _, _ -> answer(true) }
    }

    private fun answer(agree: Boolean) {
        lifecycleScope.launch {
            if (agree) {
                AgreementBLoC(SDKRuntime.getInstance().lifecycle).agreementAgreed()
            } else {
                UserAgreementStateStore.setUserAccepted(AgreementBLoC.AGREEMENT_ID, AgreementBLoC.AGREEMENT_VERSION, false)
            }
            LilithSDK.getInstance().notifyObservers { it.userDoInProtocolView(agree) }
            finish()
        }
    }

    override fun onBackPressed() = Unit
}
