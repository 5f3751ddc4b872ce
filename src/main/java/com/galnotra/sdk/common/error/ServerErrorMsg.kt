package com.galnotra.sdk.common.error

import com.galnotra.sdk.base.config.SDKConfig

/** User texts of server error codes: the string resource lilith_sdk_server_err_<code>, null when there is none. */
object ServerErrorMsg {
    operator fun get(code: Int): String? {
        val context = SDKConfig.getContext() ?: return null
        val name = "lilith_sdk_server_err_" + code.toString().replace('-', '_')
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        return if (id == 0) null else context.getString(id)
    }
}
