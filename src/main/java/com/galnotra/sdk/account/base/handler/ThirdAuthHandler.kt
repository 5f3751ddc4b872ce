/*
 * Third-party sign-ins whose token exchange runs on the account server (Twitter's OAuth 1.0a): the
 * request token, then the player's id and access token for the verifier the auth page returned.
 * Answers reach the ThirdAuthObservers registered with SDKRuntime.
 */
package com.galnotra.sdk.account.base.handler

import com.galnotra.sdk.account.AccountServer
import com.galnotra.sdk.account.base.observer.ThirdAuthObserver
import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.common.error.getErrCode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ThirdAuthHandler {
    fun getTwittwerToken() = request(AccountServer.TWITTER_REQUEST_TOKEN, emptyMap())

    fun getTwitterUserId(verifier: String?, token: String?, secret: String?) = request(
        AccountServer.TWITTER_ACCESS_TOKEN,
        mapOf("oauth_verifier" to verifier, "oauth_token" to token, "oauth_token_secret" to secret)
    )

    private fun request(path: String, params: Map<String, String?>) {
        CoroutineScope(Dispatchers.Main).launch {
            val observers = { SDKRuntime.getInstance().observersOf(ThirdAuthObserver::class.java) }
            try {
                val data = AccountServer.post(path, params)
                observers().forEach { it.dispatchSuccess(params, data) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                observers().forEach { it.dispatchFail(params, e.getErrCode()) }
            }
        }
    }
}
