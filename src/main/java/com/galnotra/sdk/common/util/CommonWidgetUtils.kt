/*
 * Turns SDK error codes into UI error handling and user-facing error text. The handleCommonError
 * overloads all lead to the four-argument form. That form posts to the main thread and hands off
 * to AbroadWidgetUtils or DomesticWidgetUtils, depending on SDKConfig.isForeign. Only the abroad
 * path receives the IComplexError. getFinalErrorMsg picks the message text and appends the code as
 * normalised by getFinalErrCode.
 */
package com.galnotra.sdk.common.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import com.galnotra.sdk.R
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.common.error.IComplexError
import com.galnotra.sdk.common.error.ServerErrorMsg

object CommonWidgetUtils {
    @JvmStatic
    fun handleCommonError(context: Context?, errCode: Int) {
        handleCommonError(context, errCode, "")
    }

    @JvmStatic
    fun handleCommonError(context: Context?, errCode: Int, errMsg: String?) {
        handleCommonError(context, errCode, errMsg, null)
    }

    @JvmStatic
    fun handleCommonError(context: Context?, errCode: Int, complexError: IComplexError?) {
        handleCommonError(context, errCode, null, complexError)
    }

    @JvmStatic
    fun handleCommonError(
        context: Context?,
        errCode: Int,
        errMsg: String?,
        complexError: IComplexError?
    ) {
        try {
            // A null context makes the call a silent no-op, and nothing is posted.
            if (context == null) return
            // Posting to the main looper lets any thread trigger UI handling. The runnable runs
            // later, so exceptions thrown inside it are not caught by this try.
            Handler(Looper.getMainLooper()).post {
                if (SDKConfig.isForeign) {
                    AbroadWidgetUtils.handleCommonError(
                        context,
                        errCode,
                        errMsg,
                        true,
                        complexError
                    )
                } else {
                    DomesticWidgetUtils.handleCommonError(context, errCode, errMsg, true)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun getFinalErrCode(errCode: Int): Int {
        // Non-negative codes whose decimal form is not eight digits get 20000000 added. For
        // example, 1025 becomes 20001025, while 12345678 and -2 pass through unchanged.
        return if (errCode >= 0 && errCode.toString().length != 8) {
            errCode + 20000000
        } else {
            errCode
        }
    }

    @JvmStatic
    fun getFinalErrorMsg(
        context: Context?,
        errCode: Int,
        errMessage: String?,
        complexError: IComplexError? = null
    ): String {
        if (context == null) {
            return ""
        }
        // Message priority is a non-empty text from complexError, then errMessage, then the
        // ServerErrorMsg lookup for the code.
        val errorMsgFromComplexError = complexError?.getErrorMsg(context, errCode)
        var errorMsg = if (errorMsgFromComplexError.isNullOrEmpty()) {
            errMessage
        } else {
            errorMsgFromComplexError
        }
        if (TextUtils.isEmpty(errorMsg)) {
            errorMsg = ServerErrorMsg.get(errCode)
        }
        // 兜底的连接错误文案已包含错误码,不再拼接
        if (TextUtils.isEmpty(errorMsg)) {
            // This uses the raw errCode, not the normalised value from getFinalErrCode.
            return context.getString(R.string.lilith_sdk_abroad_err_connection, "$errCode")
        }
        // For example, the message "Timeout" with code 1025 yields "Timeout(20001025)".
        return jointMsgAndCode(errorMsg, getFinalErrCode(errCode))
    }

    @JvmStatic
    fun jointMsgAndCode(msg: String?, errCode: Int): String {
        return "$msg($errCode)"
    }
}
