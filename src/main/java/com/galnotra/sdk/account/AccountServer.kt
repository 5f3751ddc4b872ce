/*
 * The account server's requests: JSON posts to the SDK host with the signed common parameters, and
 * the answer's v2 layout ({"result":{"code","msg"},"data"}) turned into the data object or an
 * AccountServerException carrying the code, the message and the data sent with the error. Also the
 * account answer (user, bound types, Lilith pass id and token) as a UserDetail.
 */
package com.galnotra.sdk.account

import android.os.Bundle
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.base.model.UserDetail
import com.galnotra.sdk.base.network.HttpsEngine
import com.galnotra.sdk.base.network.JsonResponse
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.core.async.GeneralException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal object AccountServer {
    const val ACCOUNT = "/v2/api/sdk/account/"
    const val SEND_CODE = "/v2/api/sdk/account/code/send"
    const val CHECK = "/v2/api/sdk/account/check"
    const val SET_PASSWORD = "/v2/api/sdk/account/password/set"
    const val FORGET_PASSWORD = "/v2/api/sdk/account/password/forget"
    const val CHANGE_PASSWORD = "/v2/api/sdk/account/password/change"
    const val TWITTER_REQUEST_TOKEN = "/v2/api/sdk/account/third/twitter/request_token"
    const val TWITTER_ACCESS_TOKEN = "/v2/api/sdk/account/third/twitter/access_token"

    suspend fun post(path: String, fields: Map<String, String?>): JSONObject = suspendCancellableCoroutine { cont ->
        val engine = HttpsEngine.getInstance()
        engine.postJson(path, engine.requestParamsWrapper.wrapRequestParams(fields), null,
            object : HttpsEngine.HttpRequestListener {
                override fun onSuccess(errCode: Int, originalJSON: String?, extra: Bundle?) {
                    val response = JsonResponse.parseData(path, originalJSON)
                    when {
                        response == null -> cont.resumeWithException(GeneralException(HttpsEngine.ERR_NETWORK, "no answer"))
                        response.isSuccess -> cont.resume(response.data ?: JSONObject())
                        else -> cont.resumeWithException(AccountServerException(response.errCode, response.errMsg, response.data))
                    }
                }

                override fun onFail(errCode: Int, e: Exception?, extra: Bundle?) {
                    cont.resumeWithException(GeneralException(errCode, e?.message ?: "http $errCode", e))
                }
            })
    }

    fun parseUserDetail(data: JSONObject): UserDetail {
        val type = LoginType.parseValue(data.optInt("login_type", -1), data.optInt("auth_type"))
        val user = User(data.getLong("app_uid"), data.getString("app_token"), type)
        user.name = data.optString("name").ifEmpty { null }
        user.userInfo.isNewReg = data.optBoolean("is_new_reg")
        user.userInfo.isIdentified = data.optBoolean("identified")
        val bound = data.optJSONArray("bound")
        for (i in 0 until (bound?.length() ?: 0)) {
            val b = bound!!.getJSONObject(i)
            val info = b.optJSONObject("info")
            user.userInfo.addBoundLoginType(
                LoginType.parseValue(b.getInt("type"), b.optInt("auth_type")),
                info?.keys()?.asSequence()?.associateWith { info.getString(it) }
            )
        }
        return UserDetail(user).apply {
            platformID = data.optLong("lilith_id")
            platformToken = data.optString("lilith_token").ifEmpty { null }
        }
    }
}

/** A refusal of the account server, with the data it sent along (e.g. the account a credential belongs to). */
class AccountServerException(errCode: Int, errMsg: String?, val data: JSONObject?) : GeneralException(errCode, errMsg)
