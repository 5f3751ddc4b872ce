/*
 * Provides account checks and the set, forget and change password flows without any UI. Each call
 * writes a trace line and then hands off to a newly created handler that returns a Task. Codes and
 * passwords are masked with hidden() before logging, but the account name is logged as given.
 */
package com.galnotra.sdk.account.abroad

import android.app.Activity
import com.galnotra.sdk.account.abroad.bean.ChangePassParams
import com.galnotra.sdk.account.abroad.bean.CheckAccountResult
import com.galnotra.sdk.account.abroad.bean.PassParams
import com.galnotra.sdk.account.abroad.bean.PassResult
import com.galnotra.sdk.account.abroad.handler.CheckHandler
import com.galnotra.sdk.account.abroad.handler.ResetPassHandler
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task

object Lilith0UIAbroad {

    private const val TAG = "LilithWithoutUIAbroad"

    /**
     * A new CheckHandler is made on every call, so no handler state carries over from one call to
     * the next.
     */
    fun checkAccount(
        account: String?,
        callback: ResultCallback<CheckAccountResult, Unit>?
    ): Task {
        LLog.reportTraceLog(TAG, "checkAccount, account = $account")
        return CheckHandler().checkAccount(account, callback)
    }


    /**
     * setPwd and forgetPwd take the same PassParams and PassResult callback but call different
     * ResetPassHandler methods.
     */
    fun setPwd(
        activity: Activity?,
        params: PassParams?,
        callback: ResultCallback<PassResult, Unit>?
    ): Task {
        LLog.reportTraceLog(TAG, "setPwd, account = ${params?.account}, code = ${params?.code.hidden()}, pwd = ${params?.pwd.hidden()}")
        return ResetPassHandler().setPwd(activity, params, callback)
    }

    fun forgetPwd(
        activity: Activity?,
        params: PassParams?,
        callback: ResultCallback<PassResult, Unit>?
    ): Task {
        LLog.reportTraceLog(TAG, "forgetPwd, account = ${params?.account}, code = ${params?.code.hidden()}, pwd = ${params?.pwd.hidden()}")
        return ResetPassHandler().forgetPwd(activity, params, callback)
    }

    /**
     * On success the callback carries Unit, because this flow returns no result data.
     */
    fun changePwd(
        activity: Activity?,
        params: ChangePassParams?,
        callback: ResultCallback<Unit, Unit>?
    ): Task {
        LLog.reportTraceLog(TAG, "changePwd, account = ${params?.account}, oldPwd = ${params?.oldPwd.hidden()}, newPwd = ${params?.newPwd.hidden()}")
        return ResetPassHandler().changePwd(activity, params, callback)
    }

}
