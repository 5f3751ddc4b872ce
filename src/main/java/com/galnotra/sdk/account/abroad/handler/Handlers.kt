/*
 * The account server requests of Lilith0UIAbroad: whether an email has an account, setting or
 * resetting an email account's password (proven by a code sent to it; the answer is the account's
 * uid and token), and changing it with the old one. Each runs on its own and answers its callback
 * on the main thread; the returned Task cancels it.
 */
package com.galnotra.sdk.account.abroad.handler

import android.app.Activity
import com.galnotra.sdk.account.AccountServer
import com.galnotra.sdk.account.abroad.bean.ChangePassParams
import com.galnotra.sdk.account.abroad.bean.CheckAccountResult
import com.galnotra.sdk.account.abroad.bean.PassParams
import com.galnotra.sdk.account.abroad.bean.PassResult
import com.galnotra.sdk.common.error.getErrCode
import com.galnotra.sdk.core.async.CallResult
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun <T> request(callback: ResultCallback<T, Unit>?, path: String, fields: Map<String, String?>, read: (JSONObject) -> T) =
    Task(CoroutineScope(Dispatchers.Main).launch {
        val result = try {
            CallResult.Success(read(AccountServer.post(path, fields)))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            CallResult.Error(e.getErrCode(), e.message.orEmpty(), Unit)
        }
        callback?.onComplete(result)
    })

private fun passResult(data: JSONObject) = PassResult(data.getLong("app_uid"), data.getString("app_token"))

class CheckHandler {
    fun checkAccount(account: String?, callback: ResultCallback<CheckAccountResult, Unit>?): Task =
        request(callback, AccountServer.CHECK, mapOf("account" to account)) {
            CheckAccountResult(it.optBoolean("exists"), it.optBoolean("has_password"))
        }
}

class ResetPassHandler {
    fun setPwd(activity: Activity?, params: PassParams?, callback: ResultCallback<PassResult, Unit>?): Task =
        request(callback, AccountServer.SET_PASSWORD, passFields(params), ::passResult)

    fun forgetPwd(activity: Activity?, params: PassParams?, callback: ResultCallback<PassResult, Unit>?): Task =
        request(callback, AccountServer.FORGET_PASSWORD, passFields(params), ::passResult)

    fun changePwd(activity: Activity?, params: ChangePassParams?, callback: ResultCallback<Unit, Unit>?): Task =
        request(
            callback, AccountServer.CHANGE_PASSWORD,
            mapOf("account" to params?.account, "old_pwd" to params?.oldPwd, "new_pwd" to params?.newPwd)
        ) { }

    private fun passFields(params: PassParams?) = mapOf("account" to params?.account, "code" to params?.code, "pwd" to params?.pwd)
}
