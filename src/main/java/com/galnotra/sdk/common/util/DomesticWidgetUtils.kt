package com.galnotra.sdk.common.util

import android.content.Context

/** Error UI of the domestic SDK: the same toast, without a complex error. */
object DomesticWidgetUtils {
    @JvmStatic
    fun handleCommonError(context: Context, errCode: Int, errMsg: String?, showToast: Boolean) =
        AbroadWidgetUtils.handleCommonError(context, errCode, errMsg, showToast, null)
}
