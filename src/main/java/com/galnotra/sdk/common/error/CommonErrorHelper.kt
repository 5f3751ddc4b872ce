/*
 * Turns failures and server error codes into user-facing message text from Android string
 * resources. The Throwable entry points map a cancellation to an empty string and unwrap a
 * GeneralException into its code and message. The code path checks environment-unavailable errors
 * first, then a fixed table of codes, then ServerErrorMsg. When nothing matches, the fallback uses
 * a caller-supplied resource or a generic connection message with the code inserted.
 */
package com.galnotra.sdk.common.error

import android.content.Context
import com.galnotra.sdk.base.ui.R
import com.galnotra.sdk.common.util.ErrorUtils
import com.galnotra.sdk.core.async.GeneralException
import java.util.concurrent.CancellationException

object CommonErrorHelper {

    /**
     * 通过 throwable 获取提示文案
     */
    @JvmOverloads
    fun getErrorTips(context: Context, e: Throwable, unknownErrorTips: Int = 0): CharSequence {
        // Null from the lookup, including for any non-GeneralException, sends the code from
        // getErrCode(e) to the unknown-error text.
        return getErrorTipsOrNull(context, e)
            ?: getUnknownErrorTips(context, getErrCode(e), unknownErrorTips)
    }

    /**
     * 通过 throwable 获取提示文案
     */
    fun getErrorTipsOrNull(context: Context, e: Throwable): CharSequence? {
        (e as? CancellationException)?.also { return "" }
        (e as? GeneralException)?.also { return getErrorTipsOrNull(context, it.errCode, it.errMsg) }
        // Returning null rather than text lets each caller pick its own fallback.
        return null
    }

    /**
     * 获取 ErroCode 的提示文案
     */
    @JvmOverloads
    fun getErrorTips(context: Context, code: Int, msg: String?, unknownErrorTips: Int = 0): CharSequence {
        return getErrorTipsOrNull(context, code, msg) ?: getUnknownErrorTips(context, code, unknownErrorTips)
    }

    private fun getErrorTipsOrNull(context: Context, code: Int, msg: String?): CharSequence? {

        // This runs before the table, so a code it accepts gets the network text even if it is
        // also listed below.
        if (ErrorUtils.isEnvironmentUnavailableError(code)) return context.getString(R.string.lilith_sdk_abroad_err_network)

        // Unlisted codes go to ServerErrorMsg, and an empty entry there counts as missing, giving
        // null.
        return when (code) {
            // The range covers 901 to 910, so for example 905 yields the server error text
            // followed by "(905)".
            500,
            1001,
            in 901 until 911,
                -> context.getString(R.string.lilith_sdk_server_internal_error_new) + "(" + code + ")"
            11010,
            11023 -> context.getString(R.string.lilith_sdk_verify_code_fail)
            // These give an empty string, not null, so getErrorTips returns "" instead of the
            // unknown-error fallback.
            11025,
            11404 -> ""
            11013, 11014, 12010 -> context.getString(R.string.lilith_sdk_server_user_not_found)
            // This branch wraps the code in full-width parentheses, unlike the ASCII ones in the
            // server error branch.
            11031,
            11032,
            11034,
                -> context.getString(R.string.lilith_sdk_one_key_auth_failed) + "（${code}）"
            11029 -> context.getString(R.string.lilith_sdk_server_captcha_limit)
            11405 -> context.getString(R.string.lilith_sdk_err_account_deleted)
            12017 -> context.getString(R.string.lilith_sdk_server_account_status_invalid)
            11506 -> context.getString(R.string.lilith_sdk_account_no_permission)
            else -> ServerErrorMsg[code]?.takeIf(String::isNotEmpty)
        }

    }

    @JvmOverloads
    fun getUnknownErrorTips(context: Context, errCode: Int, resId: Int = 0): CharSequence {
        return when {
            // A resId of 0 means no custom text, so getUnknownErrorTips(context, 42) formats the
            // connection message with "42".
            resId != 0 -> context.getString(resId)
            else -> context.getString(R.string.lilith_sdk_abroad_err_connection, errCode.toString())
        }
    }

}
