package com.galnotra.sdk.common.util

import android.content.Context
import android.widget.Toast
import com.galnotra.sdk.common.error.IComplexError

/** Error UI of the abroad SDK: a toast of the final message with its code. */
object AbroadWidgetUtils {
    @JvmStatic
    fun handleCommonError(context: Context, errCode: Int, errMsg: String?, showToast: Boolean, complexError: IComplexError?) {
        if (!showToast) return
        Toast.makeText(context, CommonWidgetUtils.getFinalErrorMsg(context, errCode, errMsg, complexError), Toast.LENGTH_SHORT).show()
    }
}
