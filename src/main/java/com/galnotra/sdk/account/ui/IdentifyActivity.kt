/*
 * Identity verification pages (H5), opened by action: com.galnotra.sdk.action.identify (real-name
 * check), .identify.vietnam and .verify.phone.vietnam (their page comes in extra_params). Without a
 * page given, the SDK's own identity page. The server records the check; the next login carries it.
 */
package com.galnotra.sdk.account.ui

import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.web.SDKFullScreenWebActivity
import com.galnotra.sdk.base.web.WebViewParams

class IdentifyActivity : SDKFullScreenWebActivity() {
    override fun overrideLaunchParams(params: WebViewParams): WebViewParams =
        if (params.url.isNotEmpty()) params else params.copy(SDKConfig.getConfigParams().getH5HostUrl() + "/identity")
}
